package android.newland.os;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The listener the uart3 service calls back when a decode has finished.
 */
public interface IResultCallback extends IInterface {
	void onResult(String result) throws RemoteException;
}
