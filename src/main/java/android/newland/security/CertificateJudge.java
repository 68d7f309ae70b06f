/*
 * Loads certificate objects from a native store through the CertificateJudgeApi library and
 * records them under /data/share/tmp. certJudge only checks whether the "trust01" object is
 * present and then creates an "isExist" marker file once. certKeep copies the "client2048" and
 * "trust01" objects into files of the same names through fileStorage. A positive return from the
 * native load is used as the number of bytes written into the caller's buffer.
 */
package android.newland.security;

import android.os.FileUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CertificateJudge {

	static {
		// Runs in the static initializer so the native method is bound before any call.
		System.loadLibrary("CertificateJudgeApi");
	}

	private static native int JNI_hsm_osm_load(int nIndex, String strID, String strLabel,
			String strPassword, int nObjectType, byte[] DataBuffer,
			int nDataBufferLength, int nDataType);

	public static int hsm_osm_load(int nIndex, String strID, String strLabel,
			String strPassword, int nObjectType, byte[] DataBuffer,
			int nDataBufferLength, int nDataType) {
		int ret = JNI_hsm_osm_load(nIndex, strID, strLabel, strPassword, nObjectType,
				DataBuffer, nDataBufferLength, nDataType);
		Log.e("加载证书", ret + "");
		return ret;
	}

	public static void certJudge() {
		byte[] serverBuffer = new byte[8192];
		// The declared length matches the 8192-byte buffer, so the native side is told not to
		// write beyond it.
		int serverlen = hsm_osm_load(0, "trust01", "trust01", "", 2,
				serverBuffer, 8192, 0);
		if (serverlen > 0) {
			File file = new File("/data/share/tmp","isExist") ;
			// The marker is created only when absent, so repeated calls leave it unchanged.
			if (!file.exists()) {
				try {
					System.out.println("存在服务器证书，判断为银联云pos");
					file.createNewFile();
					FileUtils.setPermissions(file, 0777, -1, -1);
				} catch (IOException e) {
					e.printStackTrace();
				};
			}
			
		} else {
			System.out.println("服务器证书不存在");
		}

	}

	public static void certKeep() {
		byte[] DataBuffer = new byte[8192];
		int len = hsm_osm_load(0, "client2048", "client2048", "123456", 2,
				DataBuffer, 8192, 3);
		if (len > 0) {
			// Copies only the first len bytes, so the unused tail of the 8192-byte buffer is not
			// saved.
			byte[] trueDataBuffer = new byte[len];
			System.arraycopy(DataBuffer, 0, trueDataBuffer, 0, len);
			String s = new String(trueDataBuffer);
			System.out.println("证书：" + s);
			File file = new File("/data/share/tmp","client2048") ;
			fileStorage(file,trueDataBuffer) ;
			
		} else {
			System.out.println("证书获取错误");
		}
		
		byte[] serverBuffer = new byte[8192];
		int serverlen = hsm_osm_load(0, "trust01", "trust01", "", 2,
				serverBuffer, 8192, 0);
		if (serverlen > 0) {
			byte[] trueDataBuffer = new byte[serverlen];
			System.arraycopy(serverBuffer, 0, trueDataBuffer, 0, serverlen);
			String s = new String(trueDataBuffer);
			System.out.println("信任证书：" + s);
			File file = new File("/data/share/tmp","trust01") ;
			fileStorage(file,trueDataBuffer) ;
		} else {
			System.out.println("信任证书获取错误");
		}
	}
	
	
	/**
	 * Overwrites any existing file; failures are only printed, and the caller is not told.
	 */
	public static void fileStorage(File file, byte[] buffer) {

		try {
			FileOutputStream outStream = new FileOutputStream(file);
			outStream.write(buffer);
			outStream.close();
			// Other apps read the saved certificates; only the owner may change them.
			FileUtils.setPermissions(file, 0644, -1, -1);
			Log.e("fileStorage","保存证书至本地");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
