package tests;

import static org.junit.Assert.assertEquals;

import android.newland.ndk.K21ControllerCmd;

import org.junit.Test;

public class K21ControllerCmdTest {
    @Test
    public void lrcIsTheXorOfTheLengthBytesAndTheCommandByte() {
        assertEquals((byte) 0x15, K21ControllerCmd._LRC(new byte[] {0x02, 0x00, 0x05, 0x10, 0x7f, 0x03}));
        // CMD_GET_LASTKEY's frame: 00 04 B1 -> B5 (bytes after the command byte are not covered)
        assertEquals((byte) 0xB5, K21ControllerCmd._LRC(K21ControllerCmd.CMD_GET_LASTKEY));
    }
}
