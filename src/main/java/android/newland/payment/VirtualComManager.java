/*
 * Client-side wrapper around an IVirtualComManager service for a virtual serial port. Calls that
 * take a buffer first run byteIsValid, and if it fails they return -6 without a remote call. Every
 * method turns a RemoteException into 0, false or null. LOG has an empty body, so nothing is
 * logged whatever DEBUG holds.
 */
package android.newland.payment;

import android.os.RemoteException;

import java.nio.charset.StandardCharsets;

public class VirtualComManager {
    private static final String TAG = "VirtualComManager";
    private static final boolean DEBUG = false;

    private static void LOG(String msg) {
    }

    IVirtualComManager mService;

    public VirtualComManager(IVirtualComManager service) {
        mService = service;
        LOG("mService = " + mService);
    }

    public int open() {
        try {
            return mService.open();
        } catch (RemoteException e) {
            // For read and write, the method comments give 0 as a timeout, so a failed remote call
            // looks the same as a timeout.
            return 0;
        }
    }

    public boolean isValid() {
        try {
            return mService.isValid();
        } catch (RemoteException e) {
            return false;
        }
    }

    public String getVersion() {
        try {
            return mService.getVersion();
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * 此接口用于虚拟串口参数设置。
     * 
     * @param data1
     *            [IN]选择虚拟串口的引脚
     * @param data2
     *            [IN]选择虚拟串口的速率
     * @param Buf
     *            [IN]字符型配置数据结构指针
     * @return 服务返回值，Buf无效时返回-6，远程调用失败时返回0
     */
    public int setconfig(int data1, int data2, byte[] Buf) {
        if (!byteIsValid(Buf)) {
            // The -6 is returned before the service is contacted.
            return -6;
        }
        try {
            return mService.setconfig(data1, data2, Buf);
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * 此接口用于虚拟串口IO设置。
     * 
     * @param cmd
     *            [IN]控制码
     * @param arg
     *            [IN]改变值（设备号）
     */
    public int ioctl(int cmd, byte[] arg) {
        if (!byteIsValid(arg)) {
            return -6;
        }
        try {
            return mService.ioctl(cmd, arg);
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Guards every buffer-taking call and returns false for a null array.
     */
    private boolean byteIsValid(byte[] msg) {
        if (msg == null) {
            return false;
        }
        // Decodes the whole array regardless of any length argument and fails when the text is a
        // suffix of "null", such as "null", "ull" or "l". A zero-filled new byte[16] decodes to
        // sixteen U+0000 characters and passes.
        if ("null".endsWith(new String(msg, StandardCharsets.UTF_8))) {
            return false;
        }
        return true;
    }

    /**
     * 此接口用于虚拟串口read操作。
     * 
     * @param Buf
     *            [IN/OUT]读出数据存放的缓冲区
     * @param Lengthmax
     *            [IN]读出最大长度
     * @param Waittime
     *            [IN]读超时
     * @return 小于0为错误，等于0返回超时失败，大于0读到数据长度
     */
    public int read(byte[] Buf, int Lengthmax, int Waittime) {
        if (!byteIsValid(Buf)) {
            return -6;
        }
        try {
            // Lengthmax and Waittime go to the service unchecked; only Buf is validated here.
            return mService.read(Buf, Lengthmax, Waittime);
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * 此接口用于虚拟串口write操作。
     * 
     * @param Buf
     *            写数据的缓冲区
     * @param datasize
     *            [IN]写数据长度
     * @param Waittime
     *            [IN]写超时
     * @return 小于0为错误，等于0返回超时失败，大于0写入数据的长度
     */
    public int write(byte[] Buf, int datasize, int Waittime) {
        if (!byteIsValid(Buf)) {
            return -6;
        }
        try {
            return mService.write(Buf, datasize, Waittime);
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * 此接口用于关闭虚拟串口。
     */
    public int close() {

        try {
            // Takes no buffer, so it skips byteIsValid.
            return mService.close();
        } catch (RemoteException e) {
            return 0;
        }
    }
}
