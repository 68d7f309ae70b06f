/*
 * Forwards each request to the IBarcodeDecodeService given to the constructor and turns failures
 * into fixed return values instead of exceptions. Most methods catch any Exception, print it and
 * return -1, false or a single space. GetThk88Sn catches only RemoteException, so other
 * exceptions, such as a NullPointerException from a null service, reach the caller.
 */
package android.newland.hardware.scanner;

import android.os.RemoteException;

public class BarcodeDecodeManager {
	
	private IBarcodeDecodeService mService = null;	
	private IBarcodeDecodeService getServiceInstance(){
		return mService;
	}
	public BarcodeDecodeManager(IBarcodeDecodeService service){
		mService = service;		
	}
	
	/**
	 * Powers on with 1, then calls NLS_Init; the NLS_Init result is returned and the power result
	 * is overwritten. If NLS_SetPWR throws, NLS_Init is not called and -1 is returned.
	 */
	public int prepareDevice(){
		int ret = -1;
		try {
			ret = getServiceInstance().NLS_SetPWR(1);
			ret = getServiceInstance().NLS_Init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public String Version(){
		String ret = " ";
		try {
			ret = getServiceInstance().NLS_GetVersion();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
		public String ReadResult(){
		String ret = " ";
		try {
			ret = getServiceInstance().ReadResult();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/*
	 * Stop using barcode scan data
	 */
	public boolean stop(){		
		boolean ret = false;
		try {
			ret = getServiceInstance().StopDecode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}	
	
	/*
	 * Start decoding the given data; returns false on failure
	 */
	public boolean start(byte[] data,int width,int height){		
		boolean ret = false;
		try {
			ret = getServiceInstance().StartDecode(data,width,height);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	public int NLS_SetPWR(int nPowerOnOff) {
		int ret = -1;
		try {
			ret = getServiceInstance().NLS_SetPWR(nPowerOnOff);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public int GetThk88Sn(byte[] SnBuff){
		int ret = 0;
		try {
			ret = mService.GetThk88Sn(SnBuff);
		} catch (RemoteException e) {
			return -1;
		}
		return ret;
	}
}
