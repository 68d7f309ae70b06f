/*
 * Builds each Newland manager over an in-process service object from the device package, or over a
 * proxy whose every interface call throws RemoteException, and checks the results the managers
 * pass back. The serial port, secure storage and scanner tests use a Uart3Service rooted at the
 * test's temporary folder, and decoder images come from Barcodes.draw. Several services need a
 * setup call first: open before init or setconfig, NLS_SetPWR and NLS_Init before StartDecode,
 * prepareDevice before start, and open before requestChannel.
 */
package tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.newland.NLUART3Manager;
import android.newland.hardware.scanner.BarcodeDecodeManager;
import android.newland.os.IResultCallback;
import android.newland.payment.SecurityProcessorManager;
import android.newland.payment.VirtualComManager;
import android.os.Binder;
import android.os.IBinder;

import com.google.zxing.BarcodeFormat;

import device.BarcodeDecodeService;
import device.SecurityProcessor;
import device.Uart3Service;
import device.VirtualComService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceManagersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call makes a fresh service over the temporary folder with serial THK88-0042, the value
     * GetThk88Sn reports later.
     */
    private NLUART3Manager uart3() {
        return new NLUART3Manager(new Uart3Service(folder.getRoot(), "THK88-0042"));
    }

    /** A service of the given interface whose every call throws RemoteException. */
    @SuppressWarnings("unchecked")
    private static <T> T deadService(Class<T> type) {
        // Methods declared by Object are answered without throwing, toString with a fixed text and
        // the rest by invoking them on the Class object; every interface method throws
        // RemoteException, which the fallback test relies on.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("toString") ? "dead service" : method.invoke(type, args);
            }
            throw new android.os.RemoteException("service died");
        });
    }

    @Test
    public void serialPort3EchoesWhatIsWritten() {
        NLUART3Manager port = uart3();
        assertTrue(port.isValid());
        // init returns -1 until open has succeeded.
        assertEquals(-1, port.init());
        assertEquals(0, port.open(1));
        assertEquals(0, port.init());
        // setconfig and ioctl report success as 1 on this port, while write and read return byte
        // counts.
        assertEquals(1, port.setconfig(115200, 0, new byte[8]));
        assertEquals(1, port.ioctl(3, new byte[] {1}));
        byte[] sent = "PING\r\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals(sent.length, port.write(sent, sent.length, 100));
        byte[] buf = new byte[4];
        assertEquals(4, port.read(buf, 4, 100));
        assertArrayEquals("PING".getBytes(StandardCharsets.US_ASCII), buf);
        // Six bytes were written and four read, so asking for eight returns the remaining two, and
        // an empty port returns 0 once the 20 ms timeout passes.
        assertEquals(2, port.read(buf, 8, 100));
        assertEquals(0, port.read(buf, 4, 20));
        // close returns 1 only while the port is open; after it, write returns 0 and a second
        // close returns 0.
        assertEquals(1, port.close());
        assertEquals(0, port.write(sent, sent.length, 100));
        assertEquals(0, port.close());
    }

    @Test
    public void secureStorageFilesAreKeptPerPackageAndUid() throws Exception {
        NLUART3Manager uart3 = uart3();
        // The same package and uid give the same key and a different uid gives another; the key
        // names a file under the temporary folder that createFile fills and deleteFile removes
        // only once.
        String key = uart3.createSecureStorage("com.pay.app", 10042);
        assertEquals(key, uart3.createSecureStorage("com.pay.app", 10042));
        assertFalse(key.equals(uart3.createSecureStorage("com.pay.app", 10043)));
        assertTrue(uart3.createFile(key, "pin-block"));
        assertEquals("pin-block", new String(Files.readAllBytes(new File(folder.getRoot(), key).toPath()), StandardCharsets.UTF_8));
        assertTrue(uart3.deleteFile(key));
        assertFalse(uart3.deleteFile(key));
        assertNull(uart3.createSecureStorage(null, 1));
        assertTrue(uart3.getVersion().length() > 0);
    }

    @Test
    public void scannerDecodesOverTheUart3Service() throws Exception {
        Uart3Service service = new Uart3Service(folder.getRoot(), "THK88-0042");
        NLUART3Manager uart3 = new NLUART3Manager(service);
        List<String> heard = new ArrayList<>();
        IResultCallback listener = new IResultCallback() {
            @Override
            public void onResult(String result) {
                heard.add(result);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
        uart3.registerCallback(listener);
        Barcodes.Image qr = Barcodes.draw(BarcodeFormat.QR_CODE, "PAY-1001", 200, 200);
        // Decoding before NLS_SetPWR and NLS_Init returns false.
        assertFalse(uart3.StartDecode(qr.luminance, qr.width, qr.height));
        assertEquals(0, uart3.NLS_SetPWR(1));
        assertEquals(0, uart3.NLS_Init());
        assertEquals(0, uart3.NLS_SetScn("0", "ALL", "1"));
        assertEquals(0, uart3.SetEncodeFormat("UTF-8"));
        // An unknown charset name gives -1 instead of an exception.
        assertEquals(-1, uart3.SetEncodeFormat("no-such-charset"));
        // The four-argument StartDecode hands its last flag to the service as trigger mode; the
        // three-argument form records false, as checked after the CODE128 decode.
        assertTrue(uart3.StartDecode(qr.luminance, qr.width, qr.height, true));
        assertTrue(service.lastTriggerMode());
        assertEquals("PAY-1001", uart3.ReadResult());
        // readScan(0) returns 8, the character count of the PAY-1001 result.
        assertEquals(8, uart3.readScan(0));
        Barcodes.Image code128 = Barcodes.draw(BarcodeFormat.CODE_128, "ORDER-77", 300, 80);
        assertTrue(uart3.StartDecode(code128.luminance, code128.width, code128.height));
        assertFalse(service.lastTriggerMode());
        assertEquals("ORDER-77", uart3.ReadResult());
        uart3.unregisterCallback(listener);
        // A blank image still makes StartDecode return true, but ReadResult is null; the listener
        // was removed first and hears nothing, so it holds just the two decoded codes.
        assertTrue(uart3.StartDecode(new byte[200 * 200], 200, 200));
        assertNull(uart3.ReadResult());
        assertEquals(List.of("PAY-1001", "ORDER-77"), heard);
        assertTrue(uart3.StopDecode());
        assertEquals(0, uart3.NLS_Deinit());

        byte[] sn = new byte[16];
        // The return value is the serial's length, 10; a 4-byte buffer is too small and gives -1.
        assertEquals(10, uart3.GetThk88Sn(sn));
        assertEquals("THK88-0042", new String(sn, 0, 10, StandardCharsets.US_ASCII));
        assertEquals(-1, uart3.GetThk88Sn(new byte[4]));
        // One call writes two registers, 0x03 to 0x21 and 0x10 to 0x22, as the two reads show.
        assertEquals(0, uart3.SetCameraReg((byte) 0x21, (byte) 0x03, (byte) 0x10));
        assertEquals(0x03, uart3.GetCameraReg((byte) 0x21, (byte) 0xf0));
        assertEquals(0x10, uart3.GetCameraReg((byte) 0x22, (byte) 0xf0));
        // The service keeps the source path under the target path; removing it succeeds once, and
        // a second removal finds nothing.
        assertTrue(uart3.SetCustomBootFile("/sdcard/boot.bmp", "/data/boot"));
        assertEquals("/sdcard/boot.bmp", service.customBootFile("/data/boot"));
        assertTrue(uart3.RemoveCustomBootFile("/data/boot"));
        assertFalse(uart3.RemoveCustomBootFile("/data/boot"));
        assertEquals(0, uart3.initScan(true, 0));
        assertEquals(0, uart3.callShell(10));
        // With 3 and 1 the result is BC, the bytes at indexes 1 and 2 of ABCD.
        assertEquals("BC", uart3.dealResult("ABCD".getBytes(StandardCharsets.UTF_8), 3, 1));
    }

    @Test
    public void barcodeDecodeServiceDecodesTwoCodesInTurnAndNoneInABlankImage() {
        BarcodeDecodeManager manager = new BarcodeDecodeManager(new BarcodeDecodeService("THK88-0042"));
        Barcodes.Image qr = Barcodes.draw(BarcodeFormat.QR_CODE, "QR-ONE", 200, 200);
        // start returns false until prepareDevice has returned 0.
        assertFalse(manager.start(qr.luminance, qr.width, qr.height));
        assertEquals(0, manager.prepareDevice());
        assertTrue(manager.start(qr.luminance, qr.width, qr.height));
        assertEquals("QR-ONE", manager.ReadResult());
        Barcodes.Image code128 = Barcodes.draw(BarcodeFormat.CODE_128, "LINE-TWO", 300, 80);
        assertTrue(manager.start(code128.luminance, code128.width, code128.height));
        assertEquals("LINE-TWO", manager.ReadResult());
        // start reports true for a blank image too, so only ReadResult shows whether a code was
        // found.
        assertTrue(manager.start(new byte[100 * 100], 100, 100));
        assertNull(manager.ReadResult());
        assertTrue(manager.stop());
        assertEquals(0, manager.NLS_SetPWR(0));
        assertTrue(manager.Version().length() > 0);
        byte[] sn = new byte[10];
        assertEquals(10, manager.GetThk88Sn(sn));
    }

    @Test
    public void securityProcessorAnswersCommandsOnAChannel() {
        SecurityProcessor processor = new SecurityProcessor();
        SecurityProcessorManager manager = new SecurityProcessorManager(processor);
        IBinder caller = new Binder();
        // No channel is granted before open; after it the same binder gets channel 0 again, and a
        // second binder gets -1 while that channel is held.
        assertEquals(-1, manager.requestChannel(caller));
        assertTrue(manager.open());
        assertEquals(0, manager.requestChannel(caller));
        assertEquals(0, manager.requestChannel(caller));
        assertEquals(-1, manager.requestChannel(new Binder()));
        assertEquals(0, manager.getChannel());
        byte[] command = {0x00, (byte) 0x84, 0x00, 0x00, 0x08};
        // send returns the command length; recv then returns the command followed by 0x90 0x00,
        // seven bytes, and -1 once nothing is waiting.
        assertEquals(5, manager.send(command, 1000));
        byte[] answer = new byte[16];
        assertEquals(7, manager.recv(answer, 1000));
        assertArrayEquals(new byte[] {0x00, (byte) 0x84, 0x00, 0x00, 0x08, (byte) 0x90, 0x00}, java.util.Arrays.copyOf(answer, 7));
        assertEquals(-1, manager.recv(answer, 1000));
        assertEquals(0, manager.releaseChannel());
        assertEquals(-1, manager.releaseChannel());
        // After release the next binder gets channel 1, not the freed 0.
        assertEquals(1, manager.requestChannel(new Binder()));
        // Both arrays reach the processor, downloaded()[1] being the second; an empty first array
        // gives -1.
        assertEquals(0, manager.downloadNlp(new byte[] {1, 2}, new byte[] {3}));
        assertArrayEquals(new byte[] {3}, processor.downloaded()[1]);
        assertEquals(-1, manager.downloadNlp(new byte[0], new byte[] {3}));
        assertTrue(manager.close());
    }

    @Test
    public void virtualComPortEchoesAndRefusesNullLikeBuffersLocally() {
        VirtualComManager port = new VirtualComManager(new VirtualComService());
        // setconfig fails with -1 before open.
        assertEquals(-1, port.setconfig(1, 9600, new byte[] {1}));
        assertEquals(0, port.open());
        assertTrue(port.isValid());
        assertTrue(port.getVersion().length() > 0);
        assertEquals(0, port.setconfig(1, 9600, new byte[] {1}));
        assertEquals(0, port.ioctl(1, new byte[] {2}));
        assertEquals(3, port.write(new byte[] {7, 8, 9}, 3, 100));
        byte[] buf = new byte[8];
        assertEquals(3, port.read(buf, 8, 100));
        assertEquals(0, port.read(buf, 8, 20));
        for (byte[] refused : new byte[][] {null, "null".getBytes(), "ull".getBytes(), new byte[0]}) {
            // null, the bytes of "null" and "ull", and an empty array each give -6 from all four
            // calls, with a length of 4 passed to write and read.
            assertEquals(-6, port.write(refused, 4, 100));
            assertEquals(-6, port.read(refused, 4, 100));
            assertEquals(-6, port.setconfig(1, 1, refused));
            assertEquals(-6, port.ioctl(1, refused));
        }
        assertEquals(0, port.close());
        // After close, write gives -1 here, where NLUART3Manager gives 0.
        assertEquals(-1, port.write(new byte[] {1}, 1, 100));
    }

    @Test
    public void managersFallBackWhenTheServiceThrows() {
        // With the service throwing, int calls return -1 except read, which returns 0; boolean
        // calls return false, string calls return null, and registerCallback(null) returns without
        // throwing.
        NLUART3Manager uart3 = new NLUART3Manager(deadService(android.newland.INLUART3Manager.class));
        assertEquals(-1, uart3.open());
        assertEquals(-1, uart3.open(1));
        assertEquals(-1, uart3.init());
        assertEquals(0, uart3.read(new byte[1], 1, 1));
        assertFalse(uart3.isValid());
        assertNull(uart3.getVersion());
        assertEquals(-1, uart3.NLS_Init());
        assertEquals(-1, uart3.GetCameraReg((byte) 0x21, (byte) 0));
        assertFalse(uart3.StartDecode(new byte[1], 1, 1));
        assertNull(uart3.ReadResult());
        uart3.registerCallback(null);

        BarcodeDecodeManager decoder = new BarcodeDecodeManager(deadService(android.newland.hardware.scanner.IBarcodeDecodeService.class));
        assertEquals(-1, decoder.GetThk88Sn(new byte[10]));
        assertEquals(-1, decoder.prepareDevice());
        assertFalse(decoder.start(new byte[1], 1, 1));

        SecurityProcessorManager processor = new SecurityProcessorManager(deadService(android.newland.payment.ISecurityProcessorManager.class));
        assertFalse(processor.open());
        assertEquals(-1, processor.getChannel());
        assertEquals(-1, processor.send(new byte[1], 1));

        VirtualComManager com = new VirtualComManager(deadService(android.newland.payment.IVirtualComManager.class));
        // The virtual port's write also falls back to 0.
        assertEquals(0, com.write(new byte[] {1}, 1, 1));
        assertFalse(com.isValid());
        assertNull(com.getVersion());
    }
}
