/*
 * Declares the Binder calls to the security processor service: open and close, getting, requesting
 * and releasing a channel, a send and a recv of byte arrays with millisecond timeouts, and
 * downloadNlp taking two byte arrays.
 */
package android.newland.payment;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The security processor service's binder interface, as SecurityProcessorManager calls it.
 */
public interface ISecurityProcessorManager extends IInterface {
	void open() throws RemoteException;

	void close() throws RemoteException;

	int getChannel() throws RemoteException;

	int requestChannel(IBinder getchan_callback) throws RemoteException;

	int releaseChannel() throws RemoteException;

	int send(byte[] command, int timeoutMilliSec) throws RemoteException;

	int recv(byte[] message, int timeoutMilliSec) throws RemoteException;

	int downloadNlp(byte[] fileDwz, byte[] fileNlp) throws RemoteException;
}
