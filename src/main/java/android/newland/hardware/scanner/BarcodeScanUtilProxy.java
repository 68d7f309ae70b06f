/*
 * Passes each call straight to one ScanUtil created in the constructor. The nested classes only
 * group int constants by name; the six-argument constructor takes its camera and provider choices
 * as plain ints.
 */
package android.newland.hardware.scanner;

import android.content.Context;
import android.view.SurfaceView;

public class BarcodeScanUtilProxy {
    public static class CameraInfo {
        public static final int FACING_BACK = 0;
        public static final int FACING_FRONT = 1;
    }

    public static class BarcodeDecodeProvider {
        public static final int ZXING = 0;
        public static final int NEWLAND_AUTOID = 1;
    }

    private ScanUtil mScanUtil = null;

    public BarcodeScanUtilProxy(Context context) {
        mScanUtil = new ScanUtil(context);
    }

    public BarcodeScanUtilProxy(Context context, SurfaceView surfaceView, int cameraInfoId, boolean isEnableTone,
                                int timeoutMs, int nBarcodeDecodeProviderId) {
        mScanUtil = new ScanUtil(context, surfaceView, cameraInfoId, isEnableTone, timeoutMs, nBarcodeDecodeProviderId);
    }

    /**
     * Synchronized, so scans through one proxy run one at a time; the other methods are not
     * synchronized.
     */
    public synchronized Object doScan() {
        return mScanUtil.doScan();
    }

    public void release() {
        mScanUtil.release();
    }

    public int init(int scanMode, int scanTime, int scanFocusMode, boolean isEnableTone) {
        return mScanUtil.init(scanMode, scanTime, scanFocusMode, isEnableTone);
    }

    public void closeLight() {
        mScanUtil.closeLight();
    }

    public void openLight() {
        mScanUtil.openLight();
    }

    /**
     * Does nothing; value is ignored, and setRedLED below behaves the same.
     */
    public void setLED(int value) {
    }

    public void setRedLED(int value) {
    }
}
