package device;

import android.newland.payment.IVirtualComManager;
import android.os.IBinder;

/**
 * Stand-in for the terminal's virtual COM port service: a loopback line. As VirtualComManager
 * documents, read and write give the length, 0 on timeout, and less than 0 on error.
 */
public class VirtualComService implements IVirtualComManager {
    static final String VERSION = "virtual COM loopback stand-in";

    private final Loopback port = new Loopback();

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public int open() {
        port.open();
        return 0;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public int setconfig(int data1, int data2, byte[] Buf) {
        return port.isOpen() ? 0 : -1;
    }

    @Override
    public int ioctl(int cmd, byte[] arg) {
        return port.isOpen() ? 0 : -1;
    }

    @Override
    public int read(byte[] Buf, int Lengthmax, int Waittime) {
        return port.read(Buf, Lengthmax, Waittime);
    }

    @Override
    public int write(byte[] Buf, int datasize, int Waittime) {
        return port.write(Buf, datasize);
    }

    @Override
    public int close() {
        port.close();
        return 0;
    }
}
