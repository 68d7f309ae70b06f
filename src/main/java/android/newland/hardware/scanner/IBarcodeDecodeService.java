/*
 * Declares a smaller set of decode-engine calls over Binder: power, init, version, a StartDecode
 * over a raw frame with its width and height, stop, result read-out and GetThk88Sn; each may throw
 * RemoteException.
 */
package android.newland.hardware.scanner;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The barcode decode service's binder interface, as BarcodeDecodeManager calls it.
 */
public interface IBarcodeDecodeService extends IInterface {
	int NLS_SetPWR(int nPowerOnOff) throws RemoteException;

	int NLS_Init() throws RemoteException;

	String NLS_GetVersion() throws RemoteException;

	boolean StartDecode(byte[] data, int width, int height) throws RemoteException;

	boolean StopDecode() throws RemoteException;

	String ReadResult() throws RemoteException;

	int GetThk88Sn(byte[] SnBuff) throws RemoteException;
}
