package android.newland.util;

/**
 * Renders bytes for logs.
 */
public class Dump {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte as two upper-case hex digits, separated by spaces: {0x1b, 0x40} gives "1B 40".
	 */
	public static String getHexDump(byte[] array) {
		if (array == null) {
			return "(null)";
		}
		StringBuilder sb = new StringBuilder(array.length * 3);
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(HEX_DIGITS[(array[i] >> 4) & 0x0f]).append(HEX_DIGITS[array[i] & 0x0f]);
		}
		return sb.toString();
	}
}
