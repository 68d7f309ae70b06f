/*
 * Client-side wrapper around an ISecurityProcessorManager service. Each method logs its name,
 * forwards the call to the service and turns a RemoteException into false or -1. Other exceptions
 * pass through to the caller.
 */
package android.newland.payment;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class SecurityProcessorManager {
	private static final String TAG = "SecurityProcessorManager";
	/**
	 * A constant true, so every call is logged at debug level under TAG.
	 */
	private static final boolean DEBUG = true;

	private static void LOG(String logMsg) {
		if (DEBUG) {
			Log.d(TAG, logMsg);
		}
	}

	/**
	 * Set only by the constructor; a null service makes the first call throw NullPointerException.
	 */
	ISecurityProcessorManager mService;

	public SecurityProcessorManager(ISecurityProcessorManager service) {

		mService = service;
	}

	/**
	 * 此接口打开并连接到SPC加密处理器，只有执行打开操作后，才能执行其他接口。
	 * 
	 * @return true 打开加密处理器成功，false 打开加密处理器失败
	 */
	public boolean open() {
		LOG("----------open---------");
		try {
			mService.open();
			// true means only that the remote call did not throw RemoteException.
			return true;
		} catch (RemoteException e) {
			return false;
		}

	}

	/**
	 * 此接口关闭到SPC加密处理器的连接，一般是程序关闭POS设备时执行此操作。
	 * 
	 * @return true 关闭加密处理器成功，false 关闭加密处理器失败
	 */
	public boolean close() {
		LOG("---------close------------");
		try {
			mService.close();
			return true;
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * 此接口是获得当前安全处理器通道。
	 * 
	 * @return 通道号，远程调用失败时返回-1
	 */
	public int getChannel() {
		LOG("------------getChannel------------");
		try {
			// A -1 from the service itself cannot be told apart from a failed remote call.
			return mService.getChannel();
		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 此接口释放之前请求的安全处理器通道。
	 * 
	 * @return 服务返回值，远程调用失败时返回-1
	 */
	public int releaseChannel() {
		LOG("------------releaseChannel------------");
		try {
			return mService.releaseChannel();
		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 此接口将命令发送到安全处理器。
	 * 
	 * @param command
	 *            [IN]命令数据
	 * @param timeoutMilliSec
	 *            [IN]超时时间
	 * @return 服务返回值，远程调用失败时返回-1
	 */
	public int send(byte[] command, int timeoutMilliSec) {
		LOG("------------sendCommand------------");
		try {
			return mService.send(command, timeoutMilliSec);
		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 此接口将返回现有正在运行的安全处理器的数据。
	 * 
	 * @param message
	 *            [IN/OUT]接收SPC返回的数据
	 * @param timeoutMilliSec
	 *            [IN]超时时间
	 * @return 服务返回值，远程调用失败时返回-1
	 */
	public int recv(byte[] message, int timeoutMilliSec) {
		LOG("recv");
		try {
			return mService.recv(message, timeoutMilliSec);
		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * Passes both arrays to the service unchanged and, like the other int calls, returns -1 on
	 * RemoteException.
	 */
	public int downloadNlp(byte[] fileDwz, byte[] fileNlp) {
		LOG("downloadNlp");
		try {
			return mService.downloadNlp(fileDwz, fileNlp);
		} catch (RemoteException e) {
			return -1;
		}
	}

	/**
	 * 此接口进行通道资源加锁
	 * 
	 * @param getchan_callback
	 *            [IN]传递给系统的回调
	 * @return >=0 返回所需通道号，远程调用失败时返回-1
	 */
	public int requestChannel(IBinder getchan_callback) {
		LOG("requestChannel");
		try {
			// The callback binder is sent to the service as is, which lets the service call back
			// into this process through it.
			return mService.requestChannel(getchan_callback);

		} catch (RemoteException e) {
			return -1;
		}
	}
}
