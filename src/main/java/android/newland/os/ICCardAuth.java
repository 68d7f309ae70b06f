/*
 * Bridges IC-card authentication and security calls to the native ICCardAuthSystem library. The
 * two remoteAuth wrappers turn each String argument into a zero-terminated byte array and map
 * needCard to an int before calling the private natives. The other natives are public and take
 * caller-built arrays directly. Results are the native return codes, passed back unchanged.
 */
package android.newland.os;

public class ICCardAuth {
    private static final String TAG = "ICCardAuth";


	static {
		// Runs once at class initialization; if the library cannot be loaded, UnsatisfiedLinkError
		// is thrown and no member of the class is usable.
		System.loadLibrary("ICCardAuthSystem");
	}

	private static native int jniRemoteAuth(byte[] devPath, byte[] devName,
			byte[] devVersion, int authType, int needCard, byte[] pubkeyPath,
			byte[] icPubkeyPath);

	private static native int jniRemoteAuth2(byte[] devPath, byte[] devName,
			byte[] infoIC, int authType, int needCard, byte[] pubkeyPath,
			byte[] icPubkeyPath, byte[] authInfo, int infoLen[]);

    public static native int jniVerifyPwd(byte[] pwd);

    public static native int jniIsICReady1();

    public static native int jniICPowerDown();

    public static native int jniGetPwdFlag(byte[] PwdFlag);

    public static native int jniModifyPwd(byte[] OldPwd, byte[] NewPwd);

    
    public static native int jniGetSysPosInfo(int type, int[] len, byte[] data);

    public static native int jniSecGetTamperStatus(int[] status);

    public static native int jniSecClear();

   
	public int remoteAuth(String devPath, String devName, String devVersion,
			AuthType authType, boolean needCard, String pubkeyPath,
			String icPubkeyPath) {
		// One extra byte left at 0 ends the string for native code, so "abc" becomes
		// {'a','b','c',0}. getBytes uses the platform default charset, and a null String throws
		// NullPointerException.
		byte[] devPathb = new byte[devPath.getBytes().length + 1];
		System.arraycopy(devPath.getBytes(), 0, devPathb, 0, devPathb.length - 1);
		
		byte[] devNameb = new byte[devName.getBytes().length + 1];
		System.arraycopy(devName.getBytes(), 0, devNameb, 0, devNameb.length - 1);
		
		byte[] devVersionb = new byte[devVersion.getBytes().length + 1];
		System.arraycopy(devVersion.getBytes(), 0, devVersionb, 0, devVersionb.length - 1);
		
		byte[] pubkeyPathb = new byte[pubkeyPath.getBytes().length + 1];
		System.arraycopy(pubkeyPath.getBytes(), 0, pubkeyPathb, 0, pubkeyPathb.length - 1);
		
		byte[] icPubkeyPathb = new byte[icPubkeyPath.getBytes().length + 1];
		System.arraycopy(icPubkeyPath.getBytes(), 0, icPubkeyPathb, 0, icPubkeyPathb.length - 1);
		
		// needCard is inverted here: true is sent as 0 and false as 1.
		return jniRemoteAuth(devPathb, devNameb, devVersionb,
				authType.getValue(), needCard ? 0 : 1, pubkeyPathb,
				icPubkeyPathb);
	}

	/**
	 * Same string conversion as remoteAuth, but with a NewAuthType code, and authInfo and infoLen
	 * are handed to the native call as they are.
	 */
	public int remoteAuth_ver_2(String devPath, String devName,
			String devVersion, NewAuthType authType, boolean needCard,
			String pubkeyPath, String icPubkeyPath, byte[] authInfo,
			int[] infoLen) {
		byte[] devPathb = new byte[devPath.getBytes().length + 1];
		System.arraycopy(devPath.getBytes(), 0, devPathb, 0, devPathb.length - 1);
		
		byte[] devNameb = new byte[devName.getBytes().length + 1];
		System.arraycopy(devName.getBytes(), 0, devNameb, 0, devNameb.length - 1);
		
		byte[] devVersionb = new byte[devVersion.getBytes().length + 1];
		System.arraycopy(devVersion.getBytes(), 0, devVersionb, 0, devVersionb.length - 1);
		
		byte[] pubkeyPathb = new byte[pubkeyPath.getBytes().length + 1];
		System.arraycopy(pubkeyPath.getBytes(), 0, pubkeyPathb, 0, pubkeyPathb.length - 1);
		
		byte[] icPubkeyPathb = new byte[icPubkeyPath.getBytes().length + 1];
		System.arraycopy(icPubkeyPath.getBytes(), 0, icPubkeyPathb, 0, icPubkeyPathb.length - 1);
		
		// The devVersion bytes fill the native infoIC argument.
		return jniRemoteAuth2(devPathb, devNameb, devVersionb,
				authType.getValue(), needCard ? 0 : 1, pubkeyPathb,
				icPubkeyPathb, authInfo, infoLen);
	}
}
