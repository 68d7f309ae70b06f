/*
 * Declares the calls a client makes across Binder to the uart3 system service; each one can throw
 * RemoteException, so a call may fail in transport quite apart from the status it returns. Going
 * by their signatures, the calls form groups: a byte-level port session (open, setconfig, ioctl,
 * read, write and close), key-value storage files, a decode engine with power, init, start, stop
 * and result calls, camera register access, boot-file setup, and listener registration.
 */
package android.newland;

import android.newland.os.IResultCallback;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The uart3 system service's binder interface, as NLUART3Manager calls it.
 */
public interface INLUART3Manager extends IInterface {
	int open() throws RemoteException;

	int openWithType(int type) throws RemoteException;

	int init() throws RemoteException;

	boolean isValid() throws RemoteException;

	String createSecureStorage(String strPackageName, int nUid) throws RemoteException;

	boolean createFile(String strKey, String strValues) throws RemoteException;

	boolean deleteFile(String strKey) throws RemoteException;

	String getVersion() throws RemoteException;

	int setconfig(int nData1, int nData2, byte[] Buf) throws RemoteException;

	int ioctl(int nCmd, byte[] lParam) throws RemoteException;

	int read(byte[] strBuf, int nSize, int nTimeout) throws RemoteException;

	int write(byte[] strBuf, int nSize, int nTimeout) throws RemoteException;

	int close() throws RemoteException;

	int initScan(boolean bUseSound, int nVirtualKeyEn) throws RemoteException;

	int callShell(int nDelayMs) throws RemoteException;

	int readScan(int nDelayMs) throws RemoteException;

	String dealResult(byte[] Dat, int nSize, int nPos) throws RemoteException;

	int NLS_SetPWR(int nPowerOnOff) throws RemoteException;

	int NLS_Init() throws RemoteException;

	int NLS_Deinit() throws RemoteException;

	int NLS_SetScn(String strTriggerId, String strElement, String strElementDetail) throws RemoteException;

	/**
	 * Unlike IBarcodeDecodeService.StartDecode, this one takes a fourth argument, TriggerMode.
	 */
	boolean StartDecode(byte[] _ImgData, int ImageW, int ImageH, boolean TriggerMode) throws RemoteException;

	boolean StopDecode() throws RemoteException;

	String ReadResult() throws RemoteException;

	int GetThk88Sn(byte[] SnBuff) throws RemoteException;

	int SetEncodeFormat(String Format) throws RemoteException;

	String NLS_GetVersion() throws RemoteException;

	/**
	 * RegValue is a byte passed by value, so the register's content can only come back through the
	 * returned int.
	 */
	int GetCameraReg(byte RegAddr, byte RegValue) throws RemoteException;

	int SetCameraReg(byte RegAddr, byte RegValue1, byte RegValue2) throws RemoteException;

	void registerCallback(IResultCallback listener) throws RemoteException;

	void unregisterCallback(IResultCallback listener) throws RemoteException;

	boolean SetCustomBootFile(String strCustBoot, String strUserBootPath) throws RemoteException;

	boolean RemoveCustomBootFile(String strUserBootPath) throws RemoteException;
}
