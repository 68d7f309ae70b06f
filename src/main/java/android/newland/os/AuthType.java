/*
 * Authorization kinds with fixed codes 1 to 4, read through getValue.
 */
package android.newland.os;

public enum AuthType {
	ADB(1),

	DOWNLOAD(2),

	CLEAR_PUBKEY(3),

	CLEAR_SECURITY(4);

	private int value;

	private AuthType(int val) {
		value = val;
	}

	public int getValue() {
		return value;
	}
}
