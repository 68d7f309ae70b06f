/*
 * Byte codes, fixed frames and text tags for exchanges with a K21 controller, plus an XOR check
 * over MPOS-style frames. Most codes are one-byte arrays, and a few replies carry trailing zero
 * bytes. Two commands are complete frames whose last byte is the _LRC result. _LRC reads the
 * non-final static offsets MPOS_LEN_OFFSET and MPOS_CMD_OFFSET at each call, so reassigning them
 * changes every later check.
 */
package android.newland.ndk;

public class K21ControllerCmd {
	/**
	 * Each code is its own array; final fixes the reference but not the contents, so any caller
	 * can overwrite these bytes for everyone.
	 */
	public static final byte[] START_TRANS = new byte[] { (byte) 0xA0 };
	public static final byte[] END_TRANS = new byte[] { (byte) 0xA1 };
	public static final byte[] CMD_CANCEL = new byte[] { (byte) 0xA2 };
	public static final byte[] START_TRANS_SUCCESS = new byte[] { (byte) 0xA4 };
	public static final byte[] END_TRANS_SUCCESS = new byte[] { (byte) 0xA5 };
	public static final byte[] CMD_CANCEL_SUCCESS = new byte[] { (byte) 0xAA };
	public static final byte[] K21_BUSY = new byte[] { (byte) 0xFF };
	public static final byte[] CMD_READ_SUCCESS = new byte[] { (byte) 0xA6 };
	public static final byte[] CMD_APP_SOCKET_CLOSE = new byte[] { (byte) 0xFE };
	public static final byte[] CMD_READ_POS_KEY = new byte[] { (byte) 0xAB };
	public static final byte[] CMD_POS_SLEEP = new byte[] { (byte) 0xAC };
	public static final byte[] CMD_POS_WAKEUP = new byte[] { (byte) 0xAD };
	public static final byte[] CMD_INQUIRE = new byte[] { (byte) 0xA7 };
	public static final byte[] K21_NORMAL = new byte[] { (byte) 0xA8 };
	public static final byte[] K21_ABNORMAL = new byte[] { (byte) 0xA9 };
	public static final byte[] K21_SAFE_TIGGER = new byte[] { (byte) 0xB0 };
	/**
	 * Full frame: STX, length 0x0004, four body bytes, 0x03, then the check byte. Tracing _LRC
	 * gives 0x00^0x04 = 0x04, ^0x1D = 0x19, ^0x08 = 0x11, ^0x2F = 0x3E, ^0x01 = 0x3F and ^0x03 =
	 * 0x3C, which is the last byte.
	 */
	public static final byte[] CMD_CANCEL_BUF = new byte[] { (byte) 0x02,
			0x00, 0x04, 0x1D, 0x08, 0x2F, 0x01, 0x03, 0x3C };
	public static final byte[] CMD_GET_LASTKEY = new byte[] { (byte) 0x02,
			0x00, 0x04, (byte) 0xB1, 0x01, 0x2F, 0x7B, 0x03, (byte) 0xE3 };

	public static final byte[] K21_TRANS_BUSY = new byte[] { (byte) 0xF1 };

	public static final byte[] START_TRANS_ALREADY = new byte[] { (byte) 0xF2 };
	public static final byte[] END_TRANS_ALREADY = new byte[] { (byte) 0xF3 };
	public static final byte[] TRANS_TIMEOUT_FAIL = new byte[] { (byte) 0xF4 };

	public static final byte[] START_EVENT = new byte[] { (byte) 0xB1 };
	public static final byte[] END_EVENT = new byte[] { (byte) 0xB2 };
	public static final byte[] START_EVENT_SUCCESS = new byte[] { (byte) 0xB3 };
	public static final byte[] START_EVENT_ALREADY = new byte[] { (byte) 0xF7 };
	public static final byte[] EVENT_HAPPEN = new byte[] { (byte) 0xB5 };
	/**
	 * Two bytes, the code then 0x00, unlike the one-byte codes around it; END_EVENT_ALREADY and
	 * END_EVENT_NOT_ALLOW below have the same shape.
	 */
	public static final byte[] END_EVENT_SUCCESS = new byte[] { (byte) 0xB4,
			(byte) 0x00 };
	public static final byte[] RESUME_EVENT = new byte[] { (byte) 0xB6 };

	public static final byte[] GET_PERMISSION = new byte[] { (byte) 0xC0 };
	/**
	 * Five bytes: the code followed by four zero bytes.
	 */
	public static final byte[] GET_PERMISSION_SUCCCESS = new byte[] {
			(byte) 0xC1, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
	public static final byte[] CMD_DATA_ERR = new byte[] { (byte) 0xF5 };

	public static final byte[] END_EVENT_ALREADY = new byte[] { (byte) 0xF8,
			(byte) 0x00 };
	public static final byte[] END_EVENT_NOT_ALLOW = new byte[] { (byte) 0xF9,
			(byte) 0x00 };
	public static final byte[] START_EVENT_NOT_ALLOW = new byte[] { (byte) 0xFA };

	/**
	 * Status values: zero for a normal device, negative for the two abnormal states.
	 */
	public static final int SECURITY_ATTACK = -2;
	public static final int DEVICE_ABNORMALITY = -1;
	public static final int DEVICE_NORMAL = 0;
	/**
	 * Frame layout assumed by _LRC: STX at index 0, a two-byte length at index 1, and the command
	 * body from index 3.
	 */
	public static byte MPOS_STX = 0x02;
	public static int MPOS_LEN_OFFSET = 1;
	public static int MPOS_CMD_OFFSET = 3;

	public static final String FLAG_MPOS = "MPOS";
	public static final String FLAG_CMD_CANCEL = "CANCEL";
	public static final String FLAG_NDK = "NDK";
	public static final String NDK_SLEEP = "S";
	public static final String NDK_WAKEUP = "W";
	public static final String NDK_EVENT_REG = "VR";
	public static final String NDK_EVENT_UNREG = "VU";
	public static final String NDK_EVENT_REREG = "VS";

	public static final String NDK_MPOS_CALL_BACK = "MC";
	public static final String NDK_MPOS_CALL_BACK_TIMEOUT = "MT";

	/**
	 * XOR check byte over the two bytes at the length offset and the len + 1 bytes from the command
	 * offset (the body and ETX), where len is the frame's length field, high byte first. The array
	 * must hold them all or ArrayIndexOutOfBoundsException is thrown. Example: CMD_GET_LASTKEY
	 * {0x02, 0x00, 0x04, 0xB1, 0x01, 0x2F, 0x7B, 0x03, ..} gives 0xE3.
	 */
	public static byte _LRC(byte[] pindata) {
		byte Edc = 0;
		// Masking with 0xff stops sign extension, so a high byte of 0x80 adds 32768 instead of
		// making len negative.
		int len = ((pindata[MPOS_LEN_OFFSET] & 0xff) << 8) | (pindata[MPOS_LEN_OFFSET + 1] & 0xff);
		int i;
		for (i = 0; i < 2; i++) {
			Edc ^= pindata[MPOS_LEN_OFFSET + i];
		}
		// Runs len + 1 times so the byte after the body is folded in; STX and the stored check
		// byte stay out of the sum.
		for (i = 0; i < len + 1; i++) {
			Edc ^= pindata[MPOS_CMD_OFFSET + i];
		}
		return Edc;
	}
}
