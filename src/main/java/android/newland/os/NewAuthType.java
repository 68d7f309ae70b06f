package android.newland.os;

/**
 * The auth types of remoteAuth_ver_2; as with AuthType, the number passed to native code is
 * getValue, not the ordinal.
 */
public enum NewAuthType {
	ADB(1),

	DOWNLOAD(2),

	CLEAR_PUBKEY(3),

	CLEAR_SECURITY(4);

	private int value;

	private NewAuthType(int val) {
		value = val;
	}

	public int getValue() {
		return value;
	}
}
