/*
 * Gives callers a thin local front end to a serial-port and scanner service reached through the
 * INLUART3Manager interface held in mService. Every public method forwards its arguments unchanged
 * to the same-named service method and returns that result. A RemoteException is caught and
 * dropped, and a fixed default is returned instead: -1 or 0 for int methods depending on the
 * method, false for boolean, null for String. No call order is enforced here; any sequencing rules
 * come from the service.
 */
package android.newland;

import android.newland.os.IResultCallback;
import android.os.RemoteException;
import android.util.Log;

public class NLUART3Manager {

    private static final String TAG = "NLUART3Manager";

	@SuppressWarnings("unused")
	private static final boolean DEBUG = true;
	
	@SuppressWarnings("unused")
    private static void LOG(String msg) {
    	// Writes each message at debug level under TAG.
    	Log.d(TAG, msg);
	}

	/**
	 * Every method depends on this single service reference; if the constructor is given null,
	 * each call throws NullPointerException, because only RemoteException is caught.
	 */
	INLUART3Manager mService;
	public NLUART3Manager(INLUART3Manager service) {
		mService = service;
		// The service reference is logged once, at construction.
		LOG("mService = " + mService);
	}

	/** 
		串口初始化 
		@return 成功 ：  0
				失败 ： !0
	**/
	public int open() {
		// This value is returned unchanged if the remote call throws, so callers see -1, a failure,
		// rather than an exception.
		int nRet = -1;
		try {
			nRet = mService.open();
		} catch (RemoteException e) {
		}
		return nRet;
	}
	
	/** 
	   串口初始化 
	   @return 成功 ：  0
	          失败 ： !0
	 **/
	public int open(int type) {
		// Same fallback as open(): -1 if the remote call throws.
		int nRet = -1;
		try {
		    nRet = mService.openWithType(type);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	/**
	 * 初始化串口参数
	 * 
	 * @return 0：成功 other：失败
	 */
	public int init() {
		// Uses the same -1 fallback as open(), so a lost connection looks like a failed init.
		int nRet = -1;
		try {
			nRet = mService.init();
		} catch (RemoteException e) {
		}
		return nRet;
	}

	/**
	 * 判断当前的设备是否支持串口3操作
	 * 
	 * @return true：支持 false：不支持
	 */
	public boolean isValid() {
		boolean bRet = false;
		try {
			// A remote failure leaves false, so a broken connection reads the same as an
			// unsupported device.
			bRet = mService.isValid();
		} catch (RemoteException e) {
		}
		return bRet;
	}

	/**
	 * 根据传入的包名,uid并,创建（若文件不存在）或者打开（若存在）特定的文件,并返回该文件的句柄
	 * 
	 * @param strPackageName
	 * @param nUid
	 * @return 创建或者打开文件成功：该文件句柄 创建或者打开文件失败或出错：null
	 */
	public String createSecureStorage(String strPackageName, int nUid) {
		String strKey = null;
		try {
			// Null is returned both on remote failure and when the service itself returns null;
			// callers cannot tell the two apart.
			strKey = mService.createSecureStorage(strPackageName, nUid);
		} catch (RemoteException e) {
		}
		return strKey;
	}

	/**
	 * 串口操作文件创建并写入文件.
	 * 
	 * @param strKey
	 * @param strValues
	 * @return 创建并写入文件成功：true 失败或出错：false
	 */
	public boolean createFile(String strKey, String strValues) {
		boolean bRet = false;
		try {
			// False here covers both a remote failure and a service-reported failure.
			bRet = mService.createFile(strKey, strValues);
		} catch (RemoteException e) {
		}
		return bRet;
	}

	/**
	 * 删除串口3操作记录的文件.
	 * 
	 * @param strKey
	 * @return 删除成功：true 失败或出错：false
	 */
	public boolean deleteFile(String strKey) {
		boolean bRet = false;
		try {
			bRet = mService.deleteFile(strKey);
		} catch (RemoteException e) {
		}
		return bRet;
	}

	/**
	 * 获取库的版本号
	 * 
	 * @return 成功 ：版本号字符串 出错：null
	 */
	public String getVersion() {
		String strVer = null;
		try {
			strVer = mService.getVersion();
		} catch (RemoteException e) {
		}
		return strVer;
	}

	/**
	 * 串口设置时的参数设置
	 * 
	 * @param nData1
	 *            波特率
	 * @param nData2
	 *            奇偶校验位
	 * @param Buf
	 *            读取结果
	 * @return 失败 0
	 */
	public int setconfig(int nData1, int nData2, byte[] Buf) {
		// The fallback is 0 rather than -1, and per the doc comment 0 means failure for this
		// group, the reverse of open(), where 0 means success.
		int nRet = 0;
		try {
			nRet = mService.setconfig(nData1, nData2, Buf);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	/**
	 * 其他的一些操作
	 * 
	 * @param nCmd
	 *            ：参数的动作
	 * 
	 * @param lParam
	 *            参数
	 * 
	 * @return 失败 0
	 */
	public int ioctl(int nCmd, byte[] lParam) {
		int nRet = 0;
		try {
			// The fallback of 0 matches the documented failure value, so an exception and a
			// refusal look the same.
			nRet = mService.ioctl(nCmd, lParam);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	/**
	 * 读取串口的数据
	 * 
	 * @param strBuf
	 *            读取的数据
	 * @param nSize
	 *            要读取的长度
	 * @param nTimeout
	 *            超时时间
	 * @return 读取的有效数据长度 失败或超过0
	 */
	public int read(byte[] strBuf, int nSize, int nTimeout) {
		int nRet = 0;
		try {
			// 0 is returned both when the remote call throws and when the service reports no data
			// read, so a zero length does not show which happened.
			nRet = mService.read(strBuf, nSize, nTimeout);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	/**
	 * 发送数据给串口
	 * 
	 * @param strBuf
	 *            发送到串口的数据
	 * @param nSize
	 *            发送的长度
	 * @param nTimeout
	 *            超时时间
	 * @return 写到串口的数据长度
	 */
	public int write(byte[] strBuf, int nSize, int nTimeout) {
		int nRet = 0;
		try {
			// A remote failure gives 0, which callers see as zero bytes written.
			nRet = mService.write(strBuf, nSize, nTimeout);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	/**
	 * 关闭串口
	 * 
	 * @return 失败 0
	 */
	public int close() {
		int nRet = 0;
		try {
			// Same 0 fallback as setconfig, documented as failure.
			nRet = mService.close();
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int initScan(boolean bUseSound, int nVirtualKeyEn) {
		int nRet = 0;
		try {
			// initScan, callShell and readScan all fall back to 0, unlike the NLS_ methods below,
			// which use -1.
			nRet = mService.initScan(bUseSound, nVirtualKeyEn);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int callShell(int nDelayMs) {
		int nRet = 0;
		try {
			nRet = mService.callShell(nDelayMs);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int readScan(int nDelayMs) {
		int nRet = 0;
		try {
			nRet = mService.readScan(nDelayMs);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public String dealResult(byte[] Dat, int nSize, int nPos) {
		String strRet = null;
		try {
			// Null on remote failure.
			strRet = mService.dealResult(Dat, nSize, nPos);
		} catch (RemoteException e) {
		}
		return strRet;
	}

	public int NLS_SetPWR(int nPowerOnOff) {
		int nRet = -1;
		try {
			// The NLS_ methods share a -1 fallback, so a caller testing for 0 sees a remote
			// failure as an error.
			nRet = mService.NLS_SetPWR(nPowerOnOff);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int NLS_Init() {
		int nRet = -1;
		try {
			nRet = mService.NLS_Init();
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int NLS_Deinit() {
		int nRet = -1;
		try {
			nRet = mService.NLS_Deinit();
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int NLS_SetScn(String strTriggerId, String strElement, String strElementDetail) {
		int nRet = -1;
		try {
			nRet = mService.NLS_SetScn(strTriggerId, strElement, strElementDetail);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public boolean StartDecode(byte[] _ImgData, int ImageW, int ImageH, boolean TriggerMode) {
		boolean bRet = false;
		try {
			// False covers both a remote failure and a decode the service did not start.
			bRet = mService.StartDecode(_ImgData, ImageW, ImageH, TriggerMode);
		} catch (RemoteException e) {
		}
		return bRet;
	}

	public boolean StartDecode(byte[] _ImgData, int ImageW, int ImageH) {
		boolean bRet = false;
		try {
			// This overload always forwards TriggerMode as false to the four-argument service
			// call.
			bRet = mService.StartDecode(_ImgData, ImageW, ImageH, false);
		} catch (RemoteException e) {
		}
		return bRet;
	}

	public boolean StopDecode() {
		boolean bRet = false;
		try {
			bRet = mService.StopDecode();
		} catch (RemoteException e) {
		}
		return bRet;
	}

	public String ReadResult() {
		String strRet = null;
		try {
			// Null on remote failure, indistinguishable from a service that has no result.
			strRet = mService.ReadResult();
		} catch (RemoteException e) {
		}
		return strRet;
	}

	public int GetThk88Sn(byte[] SnBuff) {
		int nRet = -1;
		try {
			// -1 when the remote call throws; any other value is the service's own return.
			nRet = mService.GetThk88Sn(SnBuff);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int SetEncodeFormat(String Format) {
		int nRet = -1;
		try {
			nRet = mService.SetEncodeFormat(Format);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public String NLS_GetVersion() {
		String strRet = null;
		try {
			strRet = mService.NLS_GetVersion();
		} catch (RemoteException e) {
		}
		return strRet;
	}

	public int GetCameraReg(byte RegAddr, byte RegValue) {
		int nRet = -1;
		try {
			// Both bytes are passed by value; the caller gets back only the int result, or -1 on
			// remote failure.
			nRet = mService.GetCameraReg(RegAddr, RegValue);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public int SetCameraReg(byte RegAddr, byte RegValue1, byte RegValue2) {
		int nRet = -1;
		try {
			nRet = mService.SetCameraReg(RegAddr, RegValue1, RegValue2);
		} catch (RemoteException e) {
		}
		return nRet;
	}

	public void registerCallback(IResultCallback listener) {
		try {
			// Registration failure is silent; nothing tells the caller the listener was not
			// registered.
			mService.registerCallback(listener);
		} catch (RemoteException e) {
		}
	}

	public void unregisterCallback(IResultCallback listener) {
		try {
			// Unregistration failure is likewise silent.
			mService.unregisterCallback(listener);
		} catch (RemoteException e) {
		}
	}
	
	public boolean SetCustomBootFile(String strCustBoot,String strUserBootPath) {
		boolean bRet = false;
		try {
			// False covers both a remote failure and a refusal by the service.
			bRet = mService.SetCustomBootFile(strCustBoot, strUserBootPath);
		} catch (RemoteException e) {
		}
		return bRet;
	}
	
	public boolean RemoveCustomBootFile(String strUserBootPath) {
		boolean bRet = false;
		try {
			// Same false fallback as SetCustomBootFile.
			bRet = mService.RemoveCustomBootFile(strUserBootPath);
		} catch (RemoteException e) {
		}
		return bRet;
	}
}
