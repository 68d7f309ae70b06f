/*
 * Runs one barcode scan at a time on the camera. doScan opens the camera the first time and again
 * after release, and prepares the decode engine when that provider is chosen. It then arms a latch
 * under mLock, starts the preview and waits up to mTimeoutMs. Meanwhile MyPreviewCallback checks
 * that a scan is armed and still has no result, and has decode crop and turn the frame's luminance
 * and run the engine or ZXing on it; the first text found is stored and the latch counted down.
 * doScan then disarms the latch, stops the preview and the engine, and beeps on success.
 */
package android.newland.hardware.scanner;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.newland.NLUART3Manager;
import android.newland.hardware.scanner.util.CameraManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Scans one barcode with the camera: opens it through CameraManager, decodes each preview frame
 * within CameraManager.getCameraRect() and hands the first text found back to doScan.
 */
public class ScanUtil {
    private static final String TAG = ScanUtil.class.getSimpleName();
    /**
     * Only the headless constructor uses it, and init replaces the timeout anyway.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    /**
     * Length of the success beep, in milliseconds.
     */
    private static final int TONE_DURATION_MS = 150;

    private final Context mContext;
    private final SurfaceView mSurfaceView;
    private final int mCameraId;
    private final int mDecodeProvider;
    private final CameraManager mCameraManager;

    private int mScanMode;
    private int mScanFocusMode;
    private boolean mEnableTone;
    private int mTimeoutMs;

    /**
     * True between a successful openCamera and release, so the camera is opened once and kept
     * across scans.
     */
    private boolean mCameraOpened;
    /**
     * Fetched once by prepareDecodeEngine and kept; it stays null with ZXing, so doScan then skips
     * StopDecode.
     */
    private NLUART3Manager mDecodeEngine;
    /**
     * Made on the first beep and freed by release.
     */
    private ToneGenerator mTone;

    /**
     * Guards mDecoded and mResult, which doScan's thread and the thread delivering preview frames
     * both touch.
     */
    private final Object mLock = new Object();
    /** Counted down by the frame that decodes; null while no scan waits. */
    private CountDownLatch mDecoded;
    /**
     * The first text found in the current scan; once it is set, later frames are not decoded.
     */
    private String mResult;

    /** Headless: the back camera, no preview surface, decoded with ZXing. */
    public ScanUtil(Context context) {
        this(context, null, BarcodeScanUtilProxy.CameraInfo.FACING_BACK, false, DEFAULT_TIMEOUT_MS,
                BarcodeScanUtilProxy.BarcodeDecodeProvider.ZXING);
    }

    public ScanUtil(Context context, SurfaceView surfaceView, int cameraInfoId, boolean isEnableTone,
                    int timeoutMs, int barcodeDecodeProviderId) {
        mContext = context;
        mSurfaceView = surfaceView;
        mCameraId = cameraInfoId;
        mEnableTone = isEnableTone;
        mTimeoutMs = timeoutMs;
        mDecodeProvider = barcodeDecodeProviderId;
        mCameraManager = new CameraManager(context, this);
    }

    /**
     * Only stores the settings and always returns 0; scanTime becomes doScan's wait, and
     * isEnableTone replaces the constructor's flag.
     */
    public int init(int scanMode, int scanTime, int scanFocusMode, boolean isEnableTone) {
        mScanMode = scanMode;
        mTimeoutMs = scanTime;
        mScanFocusMode = scanFocusMode;
        mEnableTone = isEnableTone;
        return 0;
    }

    /**
     * Blocks until a frame decodes or the timeout passes.
     *
     * @return the decoded text, or null on timeout or when the camera or decode engine can't be had
     */
    public Object doScan() {
        if (!mCameraOpened) {
            SurfaceHolder holder = null;
            if (mSurfaceView != null) {
                holder = mSurfaceView.getHolder();
                // The view's current size is taken as the screen resolution; before layout, a view
                // reports 0 by 0.
                mCameraManager.setScreenResolution(mSurfaceView.getWidth(), mSurfaceView.getHeight());
            }
            // Anything but 1 is failure and leaves mCameraOpened false, so the next doScan tries
            // again.
            if (mCameraManager.openCamera(mCameraId, mDecodeProvider, holder) != 1) {
                Log.e(TAG, "open camera " + mCameraId + " failed");
                return null;
            }
            mCameraOpened = true;
        }
        // The engine is powered and initialised again on every scan with that provider, not only
        // on the first.
        if (mDecodeProvider == BarcodeScanUtilProxy.BarcodeDecodeProvider.NEWLAND_AUTOID && !prepareDecodeEngine()) {
            return null;
        }
        // A new latch for each scan; this thread awaits its local copy, so nulling mDecoded later
        // cannot disturb the wait.
        CountDownLatch decoded = new CountDownLatch(1);
        // The result is cleared and the latch published together before the preview starts, so no
        // frame sees a stale result or misses the latch.
        synchronized (mLock) {
            mResult = null;
            mDecoded = decoded;
        }
        mCameraManager.startPreview();
        try {
            // Ends on countDown or after mTimeoutMs; the boolean it returns is not needed because
            // mResult shows which.
            decoded.await(mTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag and goes on to read whatever mResult holds, possibly null.
            Thread.currentThread().interrupt();
        }
        String result;
        // Disarming under the lock means a frame still decoding when the wait ends cannot store
        // its text; that text is dropped.
        synchronized (mLock) {
            mDecoded = null;
            result = mResult;
        }
        mCameraManager.stopPreview();
        if (mDecodeEngine != null) {
            mDecodeEngine.StopDecode();
        }
        // Beeps only on success.
        if (result != null && mEnableTone) {
            if (mTone == null) {
                mTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            mTone.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_DURATION_MS);
        }
        return result;
    }

    /** Powers and initialises the terminal's decode engine, as BarcodeDecodeManager.prepareDevice does. */
    private boolean prepareDecodeEngine() {
        if (mDecodeEngine == null) {
            // getSystemService gives null for an unknown name, which is handled just below.
            mDecodeEngine = (NLUART3Manager) mContext.getSystemService("uart3_service");
            if (mDecodeEngine == null) {
                Log.e(TAG, "uart3_service is not there");
                return false;
            }
        }
        mDecodeEngine.NLS_SetPWR(1);
        // A negative NLS_Init return counts as failure; NLS_SetPWR's return is not looked at.
        return mDecodeEngine.NLS_Init() >= 0;
    }

    public void release() {
        mCameraManager.releaseCamera();
        // Cleared so the next doScan opens the camera again.
        mCameraOpened = false;
        if (mTone != null) {
            mTone.release();
            mTone = null;
        }
    }

    public void openLight() {
        mCameraManager.openLight();
    }

    public void closeLight() {
        mCameraManager.offLight();
    }

    /**
     * The frame's luminance within the camera rect. The rect is given res.y wide and res.x tall
     * (res being CameraManager's camera resolution); when that is the sensor's frame turned to the
     * screen, the frame is turned by 90 degrees clockwise as the preview is shown.
     */
    private String decode(byte[] frame, Camera.Size size) {
        Rect rect = mCameraManager.getCameraRect();
        Point res = mCameraManager.getCamerePreview();
        if (rect == null || res == null) {
            return null;
        }
        // Example: res (640, 480) and a 640 by 480 preview give 480 != 640, so the frame is
        // turned, with the rect 480 wide and 640 tall.
        boolean turned = res.y != size.width;
        int width = rect.width();
        int height = rect.height();
        // As long as the rect lies inside the turned frame, every index read stays below
        // size.width * size.height, the luminance plane.
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int ry = y + rect.top;
            for (int x = 0; x < width; x++) {
                int rx = x + rect.left;
                // When turned, crop point (rx, ry) reads sensor row size.height-1-rx, column ry:
                // in a 640 by 480 frame, (0, 0) reads row 479, byte 479 * 640 = 306560.
                luminance[y * width + x] = turned ? frame[(size.height - 1 - rx) * size.width + ry]
                        : frame[ry * size.width + rx];
            }
        }
        if (mDecodeProvider == BarcodeScanUtilProxy.BarcodeDecodeProvider.NEWLAND_AUTOID) {
            // false means no code in this frame, and an empty ReadResult counts as none, so the
            // scan goes on.
            if (!mDecodeEngine.StartDecode(luminance, width, height)) {
                return null;
            }
            String text = mDecodeEngine.ReadResult();
            return text == null || text.isEmpty() ? null : text;
        }
        try {
            // A fresh reader for each frame; the source is the whole already-cropped buffer,
            // unmirrored, and any ReaderException just skips the frame.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /**
     * isNonPreview is true when frames arrive through a callback buffer that has to be returned
     * after each frame.
     */
    public class MyPreviewCallback implements Camera.PreviewCallback {
        private final boolean mIsNonPreview;

        public MyPreviewCallback(boolean isNonPreview) {
            mIsNonPreview = isNonPreview;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            boolean scanning;
            synchronized (mLock) {
                // Checked under the lock, so frames that arrive before the latch is armed, or
                // after a result is in, cost no decode.
                scanning = mDecoded != null && mResult == null;
            }
            if (scanning && data != null) {
                // Decoded outside the lock, so a slow frame never holds up doScan.
                String text = decode(data, camera.getParameters().getPreviewSize());
                if (text != null) {
                    synchronized (mLock) {
                        // Checked again, because doScan may have timed out, or another frame won,
                        // while this one was decoding; only the first text is kept.
                        if (mDecoded != null && mResult == null) {
                            mResult = text;
                            mDecoded.countDown();
                        }
                    }
                }
            }
            // Returned on every frame, decoded or not; without a free buffer the camera delivers
            // no further frames.
            if (mIsNonPreview) {
                // The headless preview has one buffer: hand it back for the next frame.
                mCameraManager.addBuffer();
            }
        }
    }
}
