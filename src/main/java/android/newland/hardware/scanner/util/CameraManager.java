/*
 * Wraps the legacy android.hardware.Camera for a barcode scanner. It opens a camera by id, picks a
 * preview size whose aspect ratio is close to the screen's, and sets the orientation. It then
 * binds the preview either to a SurfaceHolder or, when no holder is given, to an offscreen
 * SurfaceTexture fed from one reusable callback buffer. openCamera must succeed before the
 * preview, light, buffer and parameter calls are used. getCameraRect maps a screen decode
 * rectangle into preview coordinates and caches the result until releaseCamera clears it. The flag
 * mIsNonPreview, set while opening, decides the callback style, the buffer use and whether
 * autofocus runs.
 */
package android.newland.hardware.scanner.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.newland.NLUART3Manager;
import android.newland.hardware.scanner.ScanUtil;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 *
 * 相机管理类
 */
public class CameraManager {
	/**
	 * Gates every DEBUG log call in this class.
	 */
	private boolean  isDebug=true;
    private String TAG = CameraManager.class.getName();
    private final int FAIL = 0;
    private final int SUCCESS = 1;
    private int mScreenWidth;
    private int mScreenHeight;
	/**
	 * Preview sizes below 480*320 = 153600 pixels are never collected as aspect-ratio candidates.
	 */
	private static final int MIN_PREVIEW_PIXELS = 480 * 320;
	/**
	 * Largest allowed absolute gap between a size's width/height ratio and the screen's; for a
	 * 1280x720 screen (1.778), 1920x1080 (1.778) qualifies and 1280x960 (1.333) does not.
	 */
	private static final double MAX_ASPECT_DISTORTION = 0.15;
    private static final Pattern COMMA_PATTERN = Pattern.compile(",");
    //新版本摄像头
    private static final int CAMERA_0310 = 0;
    //旧版本摄像头
    private static final int CAMERA_030A= 1;

    private ScanUtil mScanUtil;
    private Camera mCamera ;

    /**
     * True when openCamera got a null holder; frames then arrive through the buffer callback, with
     * no visible preview and no autofocus.
     */
    private boolean mIsNonPreview = false;

    /**
     * A single frame buffer sized in setCameraParams from the preview size and format, queued
     * again by addBuffer.
     */
    private byte[] mBuffer;
    private int mBufferSize;
    private SurfaceTexture  surfaceTexture;

    private ScanUtil.MyPreviewCallback mPreviewCallback;
    private Camera.Parameters parameter;
    private AutoFocusManager mAutoFocusManager;
    private   Context mContext;

    private Point cameraResolution;
    private Point screenResolution;
    private Rect cameraRect;
    private Rect screenRect;
    
    /**
     * Static, so shared by all instances; modifyCameraParams_new stores clamped values here and
     * setCameraParams overwrites the exposure according to the sensor type.
     */
    private static int mCurrExposure = -9;
    private static int mCurrContrast = 1;
    private static int mCurrSharpness = 0;
    private static int mCurrSaturation = 0;
    
    public CameraManager(Context context ,ScanUtil  scanUtil){
        mContext  = context;
        mScanUtil =  scanUtil;
    }

    //打开相机
    public int openCamera(int cameraId, int  softEngine ,
                          SurfaceHolder surfaceHolder) {
        try{
            // open returns null for a missing camera or an out-of-range id, while Camera.open
            // itself may throw; both paths release and report FAIL.
            mCamera = open(cameraId);
            if (mCamera == null)
            {
                releaseCamera();
                    return FAIL;
            }
          
        }catch (Exception e){
            DEBUG(e.toString());
            releaseCamera();
            return FAIL;
        }
        // setCameraParams can still return FAIL, and it releases the camera itself when binding
        // the preview target throws.
        return setCameraParams(cameraId, softEngine , surfaceHolder);
    }

    //开启闪光灯
    public void openLight(){
        if (mCamera != null) {
            // Parameters are re-read so earlier settings are kept; with no open camera the call
            // does nothing.
            parameter = mCamera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(parameter);
        }
    }

    //关闭闪光灯
    public void  offLight() {
        if (mCamera != null) {
            parameter = mCamera.getParameters();
            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameter);
        }
    }

    //开始预览
    public void startPreview() {
        if (mCamera != null) {
            if (mPreviewCallback == null) {
                // Created once and reused on later starts, so the mode flag it captures is the one
                // in force at the first start.
                mPreviewCallback = mScanUtil.new MyPreviewCallback(mIsNonPreview);
            }
            if (mIsNonPreview){
                // In buffered mode a frame is delivered only while a buffer is queued;
                // setCameraParams queues the first one and addBuffer re-queues it.
                mCamera.setPreviewCallbackWithBuffer(mPreviewCallback);
            }
            else {
                mCamera.setPreviewCallback(mPreviewCallback);
            }
            mCamera.startPreview();
            if (!mIsNonPreview) {
                // Autofocus runs only with a visible preview; stopPreview stops and drops it.
                mAutoFocusManager = new AutoFocusManager(mContext, mCamera);
            }
        }
    }

    //停止预览
    public void stopPreview(){
        // Autofocus is stopped before the preview so it no longer drives a stopped camera.
        if (mAutoFocusManager != null) {
            mAutoFocusManager.stop();
            mAutoFocusManager = null;
        }
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    //关闭相机
    public void releaseCamera () {
        if (mCamera != null) {
            // The frame callback is detached before stopping and releasing, so no frame reaches it
            // after release.
            if (mIsNonPreview){
                mCamera.setPreviewCallbackWithBuffer(null);
            }
            else {
                DEBUG("set PreviewCallbck null");
                mCamera.setPreviewCallback(null);
            }
            DEBUG("stop Preview");
            stopPreview();
            DEBUG("release mCamera");
            mCamera.release();
            mCamera = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
              // Cleared so the next getCameraRect recomputes from the sizes of the next open.
              cameraResolution = null;
              screenResolution = null;
              screenRect = null;
              cameraRect = null;
          
    }

    //buffer 压栈
    public void  addBuffer(){
        // Allocates lazily from mBufferSize, which is 0 until a buffered open sets it; mCamera
        // must be open.
        if(mBuffer ==null){
            mBuffer = new byte[mBufferSize];
        }
        mCamera.addCallbackBuffer(mBuffer);

    }
    //设置视图宽高
    public void setScreenResolution(int surfaceWidth,int surfaceHeight){
            // When a holder is given, setCameraParams uses this size instead of the full display;
            // getCameraRect may swap its x and y in place.
            screenResolution = new Point(surfaceWidth,surfaceHeight);
    }
    
  //设置解码区域
    public void  setScreenRect(Rect decodeRect){
        // Kept by reference in screen coordinates; getCameraRect may rewrite its fields or replace
        // it with the full screen.
        screenRect = decodeRect;
    }
    
  //算出screen对应到camera中的矩形
    public Rect getCameraRect() {

    	// Cached after the first computation; only releaseCamera resets it, so later setScreenRect
    	// calls have no effect until then.
    	if(cameraRect == null){
		    if(screenResolution == null || cameraResolution == null){
		        Log.d(TAG,"surfaceview is null!");
		        return null;
		    }

		    // Falls back to the whole screen when no rectangle was set, in buffered mode, or when
		    // the rectangle exceeds the screen.
		    if(screenRect == null || mIsNonPreview||outOfRectangle()){
                screenRect = new Rect(0,0,screenResolution.x,screenResolution.y);
            }
    		//摄像头横屏与手机横屏不能一样
    		if((screenResolution.x - screenResolution.y) * (cameraResolution.x - cameraResolution.y) > 0){
    			int tmp = screenResolution.x;
    			screenResolution.x = screenResolution.y;
    			screenResolution.y = tmp;

    			tmp = screenRect.left;
    			screenRect.left = screenRect.top;
    			screenRect.top = screenResolution.y-screenRect.right;
    			screenRect.right = screenRect.bottom;
    			screenRect.bottom = screenResolution.y - tmp;
    		}
	        cameraRect = new Rect();
	        //将screen 中点解码区域映射到camera中
    		cameraRect.left = screenRect.left * cameraResolution.y / screenResolution.x;
    		cameraRect.right = screenRect.right * cameraResolution.y / screenResolution.x;
    		cameraRect.top = screenRect.top * cameraResolution.x / screenResolution.y;
    		cameraRect.bottom = screenRect.bottom * cameraResolution.x / screenResolution.y;
	    }
	    return cameraRect;
    }
    
    private boolean outOfRectangle(){
        // True when the right or bottom edge lies past the screen, or the width or height exceeds
        // it.
        if(screenRect.right > screenResolution.x
                || screenRect.bottom > screenResolution.y
                || screenRect.right - screenRect.left > screenResolution.x
                || screenRect.bottom - screenRect.top > screenResolution.y){
            return true;
        }else{
            return false;
        }

    }
    //获取全屏Point
    private Point getFullScreenPoint() {
        WindowManager windowManager =
                (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return  point;
    }
    //打开camera
    private Camera open(int cameraId) {
        // Returns null instead of throwing for an empty camera list or an out-of-range id.
        int numCameras = Camera.getNumberOfCameras();
        if (numCameras == 0) {
            DEBUG("No cameras!");
            return null;
        }
        if (cameraId >= numCameras) {
            DEBUG( "cameraId invalid!");
            return null;
        }
        return Camera.open(cameraId);
    }
    public int modifyCameraParams(int  exposure,int  contrast,int  sharpness)
    {
    	// Requires an open camera; the vendor range keys are read here and logged.
    	Camera.Parameters param = mCamera.getParameters();  
    	DEBUG("set Exposure:"+ String.valueOf(exposure)+"set contrast:"+String.valueOf(contrast)+"set sharpness:"+String.valueOf(sharpness));
    	DEBUG("MaxExposure"+String.valueOf(param.getMaxExposureCompensation()));
    	DEBUG("MinExposure"+String.valueOf(param.getMinExposureCompensation()));
    	DEBUG("MaxSharpness"+String.valueOf(param.getInt("max-sharpness")));
    	DEBUG("MaxContrast"+String.valueOf(param.getInt("max-contrast")));
    	DEBUG("getMaxSaturation"+String.valueOf( param.getInt("max-saturation")));
    	// Each value is clamped to the camera's range before it is sent.
    	if(exposure > param.getMaxExposureCompensation())
    	  exposure = param.getMaxExposureCompensation();
    	
    	if(exposure < param.getMinExposureCompensation())
	      exposure = param.getMinExposureCompensation();
    	
    	// Contrast and sharpness are limited to 0 through the camera's advertised maximum.
    	if(contrast > param.getInt("max-contrast"))
    	      contrast = param.getInt("max-contrast");
    	
    	if(contrast < 0)
    	      contrast = 0;
    	
    	if(sharpness > param.getInt("max-sharpness"))
  	      sharpness = param.getInt("max-sharpness");
  	
  	if(sharpness < 0)
  	      sharpness = 0;
  	
    	param.setExposureCompensation(exposure);
    	param.set("sharpness", sharpness);
    	param.set("contrast", contrast);
    	 
        mCamera.setParameters(param);  
    	// Always returns 0.
    	return 0;
    	
    }
    /**
     * Touches no camera; it clamps to fixed ranges and stores the values in the shared statics,
     * for example exposure 20 becomes 12 and sharpness -3 becomes 0.
     */
    public static int modifyCameraParams_new(int exposure, int contrast, int sharpness, int saturation)
    {
    	if(exposure > 12)
      	  exposure = 12;
      	
      	if(exposure < -12)
  	      exposure = -12;
      	
      	if(contrast > 10)
      	      contrast = 10;
      	
      	if(contrast < 0)
      	      contrast = 0;
      	
      	if(sharpness > 36)
    	      sharpness = 36;
    	
    	if(sharpness < 0)
    	      sharpness = 0;
    	
    	if(saturation > 10)
      	      saturation = 10;
      	
      	if(saturation < 0)
      	      saturation = 0;

    	
    	mCurrExposure = exposure;
    	mCurrContrast = contrast;
    	mCurrSharpness = sharpness;
    	mCurrSaturation = saturation;
    	return 0;
    }
//读取摄像头型号 
    public int getCameraType()
    {		
    	int type;

		// Reads a sensor register through the vendor UART3 service; 0x03 selects the older sensor
		// type and any other value the newer one.
		NLUART3Manager uart3 = (NLUART3Manager)mContext.getSystemService("uart3_service");	 //采用UART3接口
		final int val=uart3.GetCameraReg((byte)0x21,(byte)0xf0);
		DEBUG("get camera reg val = "+String.valueOf(val));
	     if(val == 0x03){
	    	  type = CAMERA_030A;
          }
	     else 
	          type = CAMERA_0310;
		return type;
    }

    //设置camera参数
    private int setCameraParams(int cameraId,  int  softEngine ,SurfaceHolder surfaceHolder){
        // A null holder selects buffered mode for this open and for the matching release.
        mIsNonPreview = (surfaceHolder == null);
        // Uses the full display size when buffered or when setScreenResolution was not called.
        if (mIsNonPreview || screenResolution == null) {
            Log.d(TAG, "[setCameraParams] set screenResolution full point!");
            screenResolution = getFullScreenPoint();
        }

        mScreenWidth =  screenResolution.x;
        mScreenHeight = screenResolution.y;
        Camera.Parameters parameters = mCamera.getParameters();
        List<Camera.Size> preSize=  parameters.getSupportedPreviewSizes();
        //符合条件的size
        List<Camera.Size>  supportSize = new ArrayList<>();
        // The first supported size serves as the orientation reference and as the last fallback.
        int previewWidth = preSize.get(0).width;
        int previewHeight = preSize.get(0).height;
        //横竖屏换边
        if((mScreenWidth - mScreenHeight) * (previewWidth - previewHeight) < 0){
            int temp = mScreenWidth;
            mScreenWidth = mScreenHeight;
            mScreenHeight = temp;
        }
        //屏幕宽高比
        double screenAspectRatio = (double) mScreenWidth / mScreenHeight;
        /**遍历摄像头支持的分辨率
         * 1、如果支持与屏幕分辨率一样，直接使用
         * 2、若不一样，则收集宽高比接近屏幕的
         */
        for(int  i = 0;i < preSize.size() ; i++){
            // An exact match ends the scan; sizes after it are not examined.
            if(preSize.get(i).width == mScreenWidth && mScreenHeight == preSize.get(i).height){
                previewHeight = mScreenHeight;
                previewWidth =  mScreenWidth;
                break;
            }
            if(preSize.get(i).width  * preSize.get(i).height >= MIN_PREVIEW_PIXELS){
                //摄像支持的宽高比
                double similarity =  (double) preSize.get(i).width / preSize.get(i).height;
                if(Math.abs(similarity - screenAspectRatio) <= MAX_ASPECT_DISTORTION){
                        supportSize.add(preSize.get(i));
                }
            }
        }
        //如果支持的分辨率与屏幕个不一样,选择list[0]
        if(previewHeight != mScreenHeight || previewWidth != mScreenWidth){
            if(supportSize.size()!=0){
                previewHeight = supportSize.get(0).height;
                previewWidth =  supportSize.get(0).width;
            }
            else{
                previewHeight = preSize.get(0).height;
                previewWidth =  preSize.get(0).width;}
        }
        DEBUG("mPrevireWidth:" + String.valueOf(previewWidth) + "mPreviewHeight:" + String.valueOf(previewHeight));
        //软件引擎下选择640*480
        if(softEngine == 1){
            previewWidth = 640;
            previewHeight = 480;
        }
        parameters.setPreviewSize(previewWidth,previewHeight);//设置预览分辨率
        /**
         * cameraResolution
         * 横竖屏与摄像头不匹配，宽高互换
         */
        if((previewWidth - previewHeight) * (screenResolution.x - screenResolution.y) > 0){
            cameraResolution = new Point(previewHeight,previewWidth);
        }else{
            cameraResolution = new Point(previewWidth,previewHeight);
        }
        //软件引擎下必须是640*480
        if(softEngine == 1){
            cameraResolution = new Point(640,480);
        }

        //旧版摄像头
       if(getCameraType() == CAMERA_030A)
        	mCurrExposure=-9;
        else
        	mCurrExposure=-1;
        DEBUG("set Exposure:"+ String.valueOf(mCurrExposure)+"set contrast:"+String.valueOf(mCurrContrast)+"set sharpness:"+String.valueOf(mCurrSharpness)+"set saturation"+String.valueOf(mCurrSaturation));
        // Orientation keys are put into the same parameters object so that the single
        // setParameters call applies them.
        setCameraDisplayOrientation(cameraId, parameters);
        mCamera.setParameters(parameters);
        //buffer
		if(mIsNonPreview){
			// Bytes = width * height * bits per pixel / 8; a 640x480 preview in a 12-bit format
			// such as NV21 needs 460800 bytes.
			mBufferSize = previewWidth * previewHeight;
			mBufferSize = mBufferSize*
					ImageFormat.getBitsPerPixel(parameters.getPreviewFormat())/8;
			mBuffer = new byte[mBufferSize];
			// The offscreen texture gives the preview a target when no view is shown.
			surfaceTexture = new SurfaceTexture(10);
		}
        try {
            // Texture and first buffer are set now, before startPreview is called.
            if (mIsNonPreview){
                mCamera.setPreviewTexture(surfaceTexture);
                mCamera.addCallbackBuffer(mBuffer);
            } else {
                // 给camera指定一个SurfaceView展现预览内容
                surfaceHolder.addCallback(mCallback);
                mCamera.setPreviewDisplay(surfaceHolder);
            }
            return SUCCESS;
        } catch (IOException e) {
            DEBUG(e.toString());
            releaseCamera();
            return FAIL;
        } catch (Exception e) {
            DEBUG(e.toString());
            releaseCamera();
            return FAIL;
        }
    }
    
    /**
     * Only surfaceChanged acts; creation and destruction are ignored.
     */
    private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // On every surface size or format change, the preview is rebound to the holder and a
            // new autofocus manager replaces the one that runs.
            if (mCamera != null) {
                try {
                    mCamera.setPreviewDisplay(surfaceHolder);
                    if (!mIsNonPreview){
                        if (mAutoFocusManager != null) {
                            mAutoFocusManager.stop();
                        }
                        mAutoFocusManager = new AutoFocusManager(mContext,mCamera);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };
    /**
     * The same angle goes to the "rotation" key and to setDisplayOrientation; id 1 gets 180
     * degrees more than the other ids (270 vs 90 in portrait, 180 vs 0 in landscape).
     */
    private void  setCameraDisplayOrientation(int cameraId, Camera.Parameters parameters)
    {
         //非横屏
        if(mContext.getResources().getConfiguration().orientation !=
                Configuration.ORIENTATION_LANDSCAPE){
            parameters.set("orientation", "portrait");
            if (cameraId == 1){
                parameters.set("rotation", 270);
                mCamera.setDisplayOrientation(270);
            }
            else{
                parameters.set("rotation", 90);
                mCamera.setDisplayOrientation(90);
            }
        }
        else{//横屏
            parameters.set("orientation", "landscape");
            if (cameraId== 1){
                parameters.set("rotation", 180);
                mCamera.setDisplayOrientation(180);
            }
            else{
                parameters.set("rotation", 0);
                mCamera.setDisplayOrientation(0);
            }
        }
    }

    /**
     * Null before an open and after release; for a non-software engine it holds the preview size
     * in the screen's opposite orientation.
     */
    public Point getCamerePreview() {
        return cameraResolution;
    }

    /**
     * Logs only when isDebug is set.
     */
    private void  DEBUG(String message){
    	if(isDebug)
    		Log.d(TAG,message);
    }
}
