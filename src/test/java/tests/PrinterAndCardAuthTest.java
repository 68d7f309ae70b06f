/*
 * Runs ESC/POS byte streams through BluetoothEscCommandManager.analyzeEscAndSend and compares the
 * commands ShadowBluetoothEscCommand records, then checks the requests ICCardAuth remote
 * authentication leaves in ShadowICCardAuth. bytes builds each stream, and send keeps only the
 * commands from one call. The manager holds unsent bytes and its response in static fields between
 * calls, so the sends in the split-stream test depend on running in the order written.
 */
package tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.newland.hardware.bluetoothprinter.BluetoothEscCommandManager;
import android.newland.os.AuthType;
import android.newland.os.ICCardAuth;
import android.newland.os.NewAuthType;

import device.ShadowBluetoothEscCommand;
import device.ShadowICCardAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterAndCardAuthTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Strings go in as US-ASCII and each Integer as one byte; write keeps only the low eight bits,
     * so 0xaa or 200 need no cast, and any other non-String argument throws ClassCastException.
     */
    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.US_ASCII));
            } else {
                out.write((Integer) part);
            }
        }
        return out.toByteArray();
    }

    /** What a send added to what reached the printer. */
    private static List<String> send(byte[] stream) {
        BluetoothEscCommandManager manager = BluetoothEscCommandManager.getInstance();
        // Counting first lets send return only this call's commands; subList is a view of the
        // shadow's list, not a copy.
        int before = ShadowBluetoothEscCommand.commands().size();
        manager.analyzeEscAndSend(stream);
        List<String> all = ShadowBluetoothEscCommand.commands();
        return all.subList(before, all.size());
    }

    @Test
    public void escPosStreamReachesThePrinterAsCommands() {
        // Zeroed first so the responseLen of 1 checked at the end can only come from the DLE EOT
        // request in this stream.
        BluetoothEscCommandManager.responseLen = 0;
        List<String> printed = send(bytes(
                0x1b, 0x61, 1,                          // ESC a: centre
                0x1b, 0x21, 0x39,                       // ESC !: font B, bold, double height and width
                0x1b, 0x24, 44, 1,                      // ESC $: absolute position 300
                0x1d, 0x4c, 0, 2,                       // GS L: left margin 512
                0x1d, 0x21, 0x11,                       // GS !: double width and height
                "AB", 0x09, "C\n", "\n",                // text, HT, line, blank line
                0x1d, 0x68, 80, 0x1d, 0x77, 2,          // GS h, GS w
                0x1d, 0x6b, 0x49, 4, "1234\n",          // GS k CODE128, printed as an image
                0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x43, 6,  // GS ( k: module size
                0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x45, 0x31, // error level 1
                0x1d, 0x28, 0x6b, 8, 0, 0x31, 0x50, 0x30, "HELLO", // store
                0x1d, 0x28, 0x6b, 3, 0, 0x31, 0x51, 0x30, // print the QR code
                0x10, 0x04, 0x01,                       // DLE EOT 1: status
                0x1b, 0x2a, 0, 2, 0, 0xaa, 0x55,        // ESC *: 8-dot bit image, 2 columns
                "\n"));                                 // taken with the image row
        // Worked values: ESC $ 44, 1 is low byte first, 44 + 256 = 300, and GS L 0, 2 is 2 * 256 =
        // 512; GS ! 0x11 holds 1 in each nibble, shown as size 2 by 2; each text ends in a 00
        // byte; the QR store length 8 minus the three bytes 0x31 0x50 0x30 leaves HELLO's 5 bytes;
        // ESC * gives mode 0, 2 columns, 8 dots and its two data bytes.
        assertEquals(Arrays.asList(
                "AddSelectJustification 1",
                "AddSelectPrintModes 1 1 1 1 0",
                "AddSetAbsolutePrintPosition 300",
                "AddSetLeftMargin 512",
                "AddSetCharcterSize 2 2",
                "AddText 41 42 00",
                "AddHorTab",
                "AddText 43 0A 00",
                "AddPrint",
                "AddPrintAndLineFeed",
                "AddSetBarcodeHeight 80",
                "AddSetBarcodeWidth 2",
                "PrnImage 2 80 31 32 33 34 4",
                "AddPrint",
                "AddQRCode 1 5 48 45 4C 4C 4F",
                "AddPrint",
                "SetBitmapMode 0 2 8 AA 55 2"), printed);
        assertEquals(1, BluetoothEscCommandManager.responseLen);
        assertArrayEquals(new byte[] {0x16}, BluetoothEscCommandManager.response);
    }

    @Test
    public void parametersAbove127StayPositiveAndABarcodeEndedByACommandKeepsItsLastByte() {
        // 200 and 0x90 would be negative as Java bytes; the expected 200 and 0x90 + 0x01 * 256 =
        // 400 show these parameters are read unsigned.
        List<String> printed = send(bytes(
                0x1b, 0x33, 200,                        // ESC 3: line spacing 200
                0x1b, 0x5c, 0x90, 0x01,                 // ESC \: relative position 400
                0x1d, 0x68, 60, 0x1d, 0x77, 2,          // GS h, GS w
                0x1d, 0x6b, 73, 5, "98765",             // GS k CODE128, ended by ESC a
                0x1b, 0x61, 2, "x\n"));
        // The barcode announces five bytes and an ESC follows them, yet PrnImage still carries all
        // five digits, ending with 35, before the justification command.
        assertEquals(Arrays.asList(
                "AddSetLineSpacing 200",
                "AddSetRelativePrintPositon 400",
                "AddSetBarcodeHeight 60",
                "AddSetBarcodeWidth 2",
                "PrnImage 2 60 39 38 37 36 35 5",
                "AddSelectJustification 2",
                "AddText 78 0A 00",
                "AddPrint"), printed);
    }

    @Test
    public void streamSplitAtANewlineKeepsTheTailAndAShortCommandWaitsForItsRest() {
        // Only bytes up to the last newline are printed: ZZ is held, a lone W sends nothing, and V
        // with its newline sends ZZWV as one text.
        assertEquals(Arrays.asList("AddText 58 59 0A 00", "AddPrint"), send(bytes("XY\nZZ")));
        assertEquals(Arrays.asList(), send(bytes("W")));
        assertEquals(Arrays.asList("AddText 5A 5A 57 56 0A 00", "AddPrint"), send(bytes("V\n")));
        // ESC * announcing 5 columns with 3 bytes left, the last a 0x0A: nothing past it is sent
        assertEquals(Arrays.asList("AddText 51 00"), send(bytes("Q", 0x1b, 0x2a, 0, 5, 0, 1, 2, "\n")));
        // Q went out as text without AddPrint while the bitmap waited for two more columns; this
        // send first closes Q with AddPrint, then completes the bitmap with 3 and 4, keeping the
        // earlier 0x0A as image data.
        assertEquals(Arrays.asList("AddPrint", "SetBitmapMode 0 5 8 01 02 0A 03 04 5"), send(bytes(3, 4, "\n")));
        // ESC $ whose low byte, 0x0A, ends the chunk
        assertEquals(Arrays.asList("AddText 41 0A 00", "AddPrint"), send(bytes("A\n", 0x1b, 0x24, 0x0a)));
        // The held ESC $ 0x0A is completed by the 1 that opens this send: 0x0A + 1 * 256 = 266.
        assertEquals(Arrays.asList("AddSetAbsolutePrintPosition 266", "AddText 42 0A 00", "AddPrint"), send(bytes(1, "B\n")));
        // GS ( k storing more data than the buffer holds
        assertEquals(Arrays.asList(), send(bytes(0x1d, 0x28, 0x6b, 40, 0, 0x31, 0x50, 0x30, "AB\n")));
        // out is static, so without the reset the pending store would open the next test's stream.
        BluetoothEscCommandManager.out.reset();                 // the store waits for its data: dropped here
    }

    @Test
    public void remoteAuthSendsEachTypesValueAndTheInvertedNeedCardFlag() throws Exception {
        String pubkey = folder.newFile("pub.key").getPath();
        String icPubkey = folder.newFile("ic_pub.key").getPath();
        ICCardAuth auth = new ICCardAuth();
        for (AuthType type : AuthType.values()) {
            assertEquals(0, auth.remoteAuth("/dev/ttyS1", "N910", "V1.0", type, true, pubkey, icPubkey));
            // The shadow records the arguments joined by '|', with a last field of 0 when the
            // boolean argument is true and 1 when it is false.
            assertEquals("/dev/ttyS1|N910|V1.0|" + type.getValue() + "|0", ShadowICCardAuth.lastRequest());
        }
        assertEquals(0, auth.remoteAuth("/dev/ttyS1", "N910", "V1.0", AuthType.ADB, false, pubkey, icPubkey));
        assertEquals("/dev/ttyS1|N910|V1.0|1|1", ShadowICCardAuth.lastRequest());

        byte[] authInfo = new byte[64];
        int[] infoLen = new int[1];
        // authInfo and the one-element infoLen array receive the reply; the text is the model, the
        // info and CLEAR_SECURITY's value 4.
        assertEquals(0, auth.remoteAuth_ver_2("/dev/ttyS1", "N910", "IC-INFO", NewAuthType.CLEAR_SECURITY, false,
                pubkey, icPubkey, authInfo, infoLen));
        assertEquals("N910|IC-INFO|4", new String(authInfo, 0, infoLen[0], StandardCharsets.UTF_8));
        assertEquals("/dev/ttyS1|N910|IC-INFO|4|1", ShadowICCardAuth.lastRequest());

        // A missing IC public key fails remoteAuth, and a missing public key fails
        // remoteAuth_ver_2, each with a nonzero result.
        assertNotEquals(0, auth.remoteAuth("/dev/ttyS1", "N910", "V1.0", AuthType.DOWNLOAD, true,
                pubkey, folder.getRoot() + "/missing.key"));
        assertNotEquals(0, auth.remoteAuth_ver_2("/dev/ttyS1", "N910", "IC-INFO", NewAuthType.ADB, true,
                folder.getRoot() + "/missing.key", icPubkey, authInfo, infoLen));
    }
}
