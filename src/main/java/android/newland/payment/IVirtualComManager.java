/*
 * Declares the Binder calls for a virtual COM port session: open, isValid and getVersion,
 * setconfig, ioctl, read and write of a caller's buffer with a size limit and a wait time, and
 * close.
 */
package android.newland.payment;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * The virtual COM port service's binder interface, as VirtualComManager calls it.
 */
public interface IVirtualComManager extends IInterface {
    int open() throws RemoteException;

    boolean isValid() throws RemoteException;

    String getVersion() throws RemoteException;

    int setconfig(int data1, int data2, byte[] Buf) throws RemoteException;

    int ioctl(int cmd, byte[] arg) throws RemoteException;

    int read(byte[] Buf, int Lengthmax, int Waittime) throws RemoteException;

    int write(byte[] Buf, int datasize, int Waittime) throws RemoteException;

    int close() throws RemoteException;
}
