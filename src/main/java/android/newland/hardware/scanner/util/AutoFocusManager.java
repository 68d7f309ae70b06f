package android.newland.hardware.scanner.util;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps a visible preview in focus: asks the camera to focus at once, then again at a steady
 * interval after each focus ends, until stop() is called.
 */
public class AutoFocusManager implements Camera.AutoFocusCallback {
    private static final String TAG = AutoFocusManager.class.getSimpleName();
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    private final Camera mCamera;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFocusTask = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };
    private boolean mStopped;

    public AutoFocusManager(Context context, Camera camera) {
        mCamera = camera;
        focus();
    }

    private synchronized void focus() {
        if (mStopped) {
            return;
        }
        try {
            mCamera.autoFocus(this);
        } catch (RuntimeException e) {
            // The camera refuses to focus while it is busy: try again at the next interval.
            Log.w(TAG, "autoFocus failed: " + e);
            mHandler.postDelayed(mFocusTask, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        if (!mStopped) {
            mHandler.postDelayed(mFocusTask, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    public synchronized void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mFocusTask);
        try {
            mCamera.cancelAutoFocus();
        } catch (RuntimeException e) {
            Log.w(TAG, "cancelAutoFocus failed: " + e);
        }
    }
}
