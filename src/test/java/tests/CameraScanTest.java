/*
 * Runs the camera scan path under Robolectric against a shadow camera. Before each test, one
 * back-facing camera is registered as id 0, and a Uart3Service wrapped in NLUART3Manager is
 * installed as the uart3_service system service. portraitFrame builds NV21 frames holding a
 * ZXing-drawn code, and scan runs doScan on the test thread while a feeder thread delivers those
 * frames once the preview, and if asked autofocus, is running. The tests cover both decode
 * providers, buffer hand-back, tone, torch, release and reopening, timeouts, preview-size choice,
 * rect mapping, camera type, parameter clamping and autofocus teardown.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.newland.NLUART3Manager;
import android.newland.hardware.scanner.BarcodeScanUtilProxy;
import android.newland.hardware.scanner.ScanUtil;
import android.newland.hardware.scanner.util.CameraManager;
import android.os.Looper;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;

import device.Uart3Service;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CameraScanTest {
    private static final int ZXING = BarcodeScanUtilProxy.BarcodeDecodeProvider.ZXING;
    private static final int NEWLAND_AUTOID = BarcodeScanUtilProxy.BarcodeDecodeProvider.NEWLAND_AUTOID;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private Uart3Service uart3;

    @Before
    public void deviceGivesTheCameraAndTheUart3Service() {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The only camera: id 0, facing back.
        ShadowCamera.addCameraInfo(0, back);
        uart3 = new Uart3Service(folder.getRoot(), "THK88-0042");
        // From here on, getSystemService("uart3_service") on the app returns this manager, which
        // ScanUtil fetches for the engine provider.
        shadowOf(app).setSystemService("uart3_service", new NLUART3Manager(uart3));
    }

    /**
     * An NV21 frame of the preview size whose luminance plane holds the barcode as the back camera
     * of a portrait screen sees it: turned a quarter counter-clockwise.
     */
    private static byte[] portraitFrame(BarcodeFormat format, String text, int width, int height) {
        // NV21 holds 1.5 bytes per pixel: 640 by 480 gives 460800 bytes, the first 307200 of them
        // being the luminance plane.
        byte[] frame = new byte[width * height * 3 / 2];
        // 0x80 makes the chroma neutral; the luminance plane is then set to white.
        Arrays.fill(frame, (byte) 0x80);
        Arrays.fill(frame, 0, width * height, (byte) 0xff);
        if (text != null) {
            // Asks for a code three quarters of the short side, 360 by 360 for a 640 by 480 frame;
            // the writer may return it larger.
            Barcodes.Image code = Barcodes.draw(format, text, height * 3 / 4, height * 3 / 4);
            // Centres the code in the portrait view, which is height wide and width tall: 360 in
            // 480 gives left 60, and 360 in 640 gives top 140.
            int left = (height - code.width) / 2;
            int top = (width - code.height) / 2;
            for (int y = 0; y < code.height; y++) {
                for (int x = 0; x < code.width; x++) {
                    // Code pixel (x, y) goes to sensor row height-1-(x+left), column y+top, the
                    // inverse of ScanUtil.decode's turned read, so decoding turns it back upright.
                    frame[(height - 1 - (x + left)) * width + y + top] = code.luminance[y * code.width + x];
                }
            }
        }
        return frame;
    }

    /**
     * Reflection is used because neither the proxy's ScanUtil nor its CameraManager is exposed.
     */
    private static CameraManager cameraManager(BarcodeScanUtilProxy proxy) {
        ScanUtil scanUtil = ReflectionHelpers.getField(proxy, "mScanUtil");
        return ReflectionHelpers.getField(scanUtil, "mCameraManager");
    }

    private static Camera camera(CameraManager manager) {
        // Read fresh each time: after release, the next scan puts a new camera here.
        return ReflectionHelpers.getField(manager, "mCamera");
    }

    /**
     * Runs doScan while a second thread feeds it the frames, as the camera would, once the preview
     * runs (and, when asked, once autofocus has started).
     */
    private static Object scan(BarcodeScanUtilProxy proxy, boolean focusing, byte[]... frames) throws InterruptedException {
        // Lets doScan's return stop the feeder, whether it is still waiting for the preview or is
        // between frames.
        AtomicBoolean done = new AtomicBoolean();
        Thread feeder = new Thread(() -> {
            Camera camera = null;
            // The camera is fetched again each turn because doScan opens it only when it starts;
            // frames go out only once the preview runs and, when focusing, autofocus has been
            // asked for.
            while (!done.get() && (camera == null || !shadowOf(camera).isPreviewing()
                    || (focusing && !shadowOf(camera).hasRequestedAutoFocus()))) {
                camera = camera(cameraManager(proxy));
                Thread.yield();
            }
            for (byte[] frame : frames) {
                if (done.get()) {
                    return;
                }
                // Delivered on the feeder thread, so the callback runs while doScan waits on its
                // latch.
                shadowOf(camera).invokePreviewCallback(frame);
            }
        });
        feeder.start();
        Object result = proxy.doScan();
        // Without this, a feeder that never saw the preview would spin forever; join keeps it from
        // outliving the scan.
        done.set(true);
        feeder.join();
        return result;
    }

    @Test
    public void headlessScanDecodesWithZxingAndHandsTheBufferBack() throws Exception {
        BarcodeScanUtilProxy proxy = new BarcodeScanUtilProxy(app);
        // init returns 0 and swaps the headless defaults for a 3000 ms timeout with the tone on.
        assertEquals(0, proxy.init(0, 3000, 0, true));
        // A frame with no code comes first, so the scan has to carry on past a frame that decodes
        // to nothing.
        byte[] blank = portraitFrame(null, null, 640, 480);
        assertEquals("HEADLESS-QR", scan(proxy, false, blank, portraitFrame(BarcodeFormat.QR_CODE, "HEADLESS-QR", 640, 480)));
        Camera camera = camera(cameraManager(proxy));
        // Each of the two fed frames hands its buffer back, on top of the one buffer the headless
        // preview starts with.
        assertEquals(2 + 1, shadowOf(camera).getAddedCallbackBuffers().size());
        // A quarter turn for the portrait display, the turn that ScanUtil.decode undoes.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertFalse(shadowOf(camera).isPreviewing());
        // One success beep; a scan that finds nothing plays none.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());

        // The camera stays open, and a 1-D code decodes through the same turned crop.
        assertEquals("ONE-D-128", scan(proxy, false, portraitFrame(BarcodeFormat.CODE_128, "ONE-D-128", 640, 480)));

        proxy.openLight();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        proxy.closeLight();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        // release frees the camera; the next doScan opens a new one, and the last assertion checks
        // that the new one is not released.
        proxy.release();
        assertTrue(shadowOf(camera).isReleased());
        assertEquals("AFTER-RELEASE", scan(proxy, false, portraitFrame(BarcodeFormat.QR_CODE, "AFTER-RELEASE", 640, 480)));
        assertFalse(shadowOf(camera(cameraManager(proxy))).isReleased());
    }

    @Test
    public void scanWithNoDecodableFrameGivesNullAtTheTimeout() throws Exception {
        BarcodeScanUtilProxy proxy = new BarcodeScanUtilProxy(app);
        // A 300 ms timeout with only a blank frame to decode.
        proxy.init(0, 300, 0, true);
        long start = System.nanoTime();
        assertNull(scan(proxy, false, portraitFrame(null, null, 640, 480)));
        // doScan waits out the whole timeout before giving null, and no tone plays on failure even
        // though the tone is enabled.
        assertTrue(System.nanoTime() - start >= 300_000_000L);
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void previewScanDecodesThroughTheTerminalEngineWithAutofocus() throws Exception {
        SurfaceView view = new SurfaceView(app);
        // Laid out in portrait, 480 wide and 640 tall, because doScan passes the view's current
        // size as the screen resolution; an unlaid view would give 0 by 0.
        view.layout(0, 0, 480, 640);
        BarcodeScanUtilProxy proxy = new BarcodeScanUtilProxy(app, view, BarcodeScanUtilProxy.CameraInfo.FACING_BACK,
                false, 3000, NEWLAND_AUTOID);
        // Decoded through the uart3 engine, and frames wait until autofocus has started.
        assertEquals("ENGINE-QR", scan(proxy, true, portraitFrame(null, null, 640, 480),
                portraitFrame(BarcodeFormat.QR_CODE, "ENGINE-QR", 640, 480)));
        Camera camera = camera(cameraManager(proxy));
        // The preview draws on the view's own holder, at a preview size 640 wide.
        assertEquals(view.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertFalse("autofocus stops with the preview", shadowOf(camera).hasRequestedAutoFocus());
        assertTrue(uart3.ReadResult() == null);

        // A second proxy, using ZXing, on the same view with camera id 0; the first proxy's camera
        // is released before it scans.
        BarcodeScanUtilProxy zxing = new BarcodeScanUtilProxy(app, view, 0, false, 3000, ZXING);
        proxy.release();
        assertEquals("PREVIEW-128", scan(zxing, true, portraitFrame(BarcodeFormat.CODE_128, "PREVIEW-128", 640, 480)));
    }

    private CameraManager openedCamera(int screenWidth, int screenHeight, int softEngine) {
        // Drives a CameraManager directly, with a headless ScanUtil as its owner, and checks
        // openCamera's success value of 1.
        CameraManager manager = new CameraManager(app, new ScanUtil(app));
        manager.setScreenResolution(screenWidth, screenHeight);
        SurfaceView view = new SurfaceView(app);
        assertEquals(1, manager.openCamera(0, softEngine, view.getHolder()));
        return manager;
    }

    @Test
    public void previewSizeIsTheScreensOrANearAspectOrTheSoftEnginesOwn() {
        // A 240 by 320 screen gets its own size as 320 by 240, 960 by 720 gets the 4:3 size 640 by
        // 480, and 1600 by 600 gets 320 by 240; the engine provider gets 640 by 480 even on the
        // small screen, which getCamerePreview reports as (width, height).
        Camera.Size size = camera(openedCamera(240, 320, ZXING)).getParameters().getPreviewSize();
        assertEquals(Arrays.asList(320, 240), Arrays.asList(size.width, size.height));
        size = camera(openedCamera(960, 720, ZXING)).getParameters().getPreviewSize();
        assertEquals(Arrays.asList(640, 480), Arrays.asList(size.width, size.height));
        size = camera(openedCamera(1600, 600, ZXING)).getParameters().getPreviewSize();
        assertEquals(Arrays.asList(320, 240), Arrays.asList(size.width, size.height));
        CameraManager soft = openedCamera(240, 320, NEWLAND_AUTOID);
        size = camera(soft).getParameters().getPreviewSize();
        assertEquals(Arrays.asList(640, 480), Arrays.asList(size.width, size.height));
        assertEquals(new Point(640, 480), soft.getCamerePreview());
    }

    @Test
    public void cameraRectMapsTheDecodeAreaAndFallsBackToTheWholeView() {
        CameraManager manager = openedCamera(960, 720, ZXING);
        // The rect scales by preview over screen, 640/960 = 480/720 = 2/3, so (240, 180, 720, 540)
        // becomes (160, 120, 480, 360).
        manager.setScreenRect(new Rect(240, 180, 720, 540));
        assertEquals(new Rect(160, 120, 480, 360), manager.getCameraRect());

        manager = openedCamera(480, 640, ZXING);
        // A rect 500 wide overruns the 480 by 640 screen, so the decode area falls back to the
        // whole view, 480 by 640.
        manager.setScreenRect(new Rect(0, 0, 500, 640));
        assertEquals(new Rect(0, 0, 480, 640), manager.getCameraRect());
    }

    @Test
    public void cameraTypeComesFromRegister0x21AndParamsGoThroughTheKeyedParameters() {
        CameraManager manager = openedCamera(480, 640, ZXING);
        // Register 0x21 reads as camera type 0 until 0x03 is written to it through the service;
        // after that the type is 1.
        assertEquals(0, manager.getCameraType());
        uart3.SetCameraReg((byte) 0x21, (byte) 0x03, (byte) 0);
        assertEquals(1, manager.getCameraType());

        Camera camera = camera(manager);
        Camera.Parameters params = camera.getParameters();
        // The max-* keys are the upper limits that modifyCameraParams clamps to, so they are set
        // on the camera first.
        params.set("max-contrast", 10);
        params.set("max-sharpness", 36);
        params.set("max-saturation", 10);
        camera.setParameters(params);
        // The arguments go exposure, contrast, sharpness: the in-range 5 and 20 are set as given,
        // exposure stays 0 because no range is set yet, and the call returns 0.
        assertEquals(0, manager.modifyCameraParams(0, 5, 20));
        params = camera.getParameters();
        assertEquals(5, params.getInt("contrast"));
        assertEquals(20, params.getInt("sharpness"));
        assertEquals(0, params.getExposureCompensation());

        params.set("max-exposure-compensation", 4);
        params.set("min-exposure-compensation", -4);
        camera.setParameters(params);
        // Exposure 9 clamps to 4, contrast 15 to 10, and sharpness -3 to 0.
        manager.modifyCameraParams(9, 15, -3);
        params = camera.getParameters();
        assertEquals(Arrays.asList(4, 10, 0), Arrays.asList(params.getExposureCompensation(), params.getInt("contrast"), params.getInt("sharpness")));
        // And from the other side: exposure -9 clamps to -4, contrast -1 to 0, and sharpness 40 to
        // 36.
        manager.modifyCameraParams(-9, -1, 40);
        params = camera.getParameters();
        assertEquals(Arrays.asList(-4, 0, 36), Arrays.asList(params.getExposureCompensation(), params.getInt("contrast"), params.getInt("sharpness")));
    }

    @Test
    public void aSurfaceChangeStopsTheAutofocusItReplaces() {
        CameraManager manager = openedCamera(480, 640, ZXING);
        Camera camera = camera(manager);
        manager.startPreview();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);   // the first autofocus waits for its next turn
        ((ShadowSurfaceView.FakeSurfaceHolder) shadowOf(camera).getPreviewDisplay()).emitSurfaceChanged(0, 480, 640);
        manager.stopPreview();
        // Runs the main looper past AutoFocusManager's 2000 ms interval, so a refocus still queued
        // by either the replaced or the current autofocus would fire and show up as a request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
    }
}
