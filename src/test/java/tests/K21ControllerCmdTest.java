/*
 * Checks that K21ControllerCmd._LRC, given a whole frame, returns that frame's final byte for two
 * built-in command frames and one frame made here.
 */
package tests;

import static org.junit.Assert.assertEquals;

import android.newland.ndk.K21ControllerCmd;

import org.junit.Test;

public class K21ControllerCmdTest {
    @Test
    public void lrcCoversTheLengthBytesTheBodyAndEtx() {
        byte[][] frames = {K21ControllerCmd.CMD_GET_LASTKEY, K21ControllerCmd.CMD_CANCEL_BUF,
                // length 00 06: 00^06^C0^11^22^33^44^55^03 = D4
                {0x02, 0x00, 0x06, (byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55, 0x03, (byte) 0xD4}};
        for (byte[] frame : frames) {
            assertEquals(frame[frame.length - 1], K21ControllerCmd._LRC(frame));
        }
    }
}
