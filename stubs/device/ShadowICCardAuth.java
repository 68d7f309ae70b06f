package device;

import android.newland.os.ICCardAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal's secure card reader library libICCardAuthSystem, as a Robolectric
 * shadow of the two natives ICCardAuth's own code calls. It reads the zero-terminated strings it is
 * given and refuses an unknown auth type (-2) or key files that are not there (-3); else 0.
 */
@Implements(value = ICCardAuth.class, isInAndroidSdk = false)
public class ShadowICCardAuth {
    private static final int MIN_AUTH_TYPE = 1;
    private static final int MAX_AUTH_TYPE = 4;

    private static String lastRequest;

    /** The last request granted: "devPath|devName|devVersion or infoIC|authType|needCard". */
    public static synchronized String lastRequest() {
        return lastRequest;
    }

    @Resetter
    public static synchronized void reset() {
        lastRequest = null;
    }

    @Implementation
    protected static int jniRemoteAuth(byte[] devPath, byte[] devName, byte[] devVersion, int authType,
            int needCard, byte[] pubkeyPath, byte[] icPubkeyPath) {
        return authorise(devPath, devName, devVersion, authType, needCard, pubkeyPath, icPubkeyPath);
    }

    /** As jniRemoteAuth; a grant also gives "devName|infoIC|authType" in authInfo and its length in infoLen[0]. */
    @Implementation
    protected static int jniRemoteAuth2(byte[] devPath, byte[] devName, byte[] infoIC, int authType, int needCard,
            byte[] pubkeyPath, byte[] icPubkeyPath, byte[] authInfo, int[] infoLen) {
        int ret = authorise(devPath, devName, infoIC, authType, needCard, pubkeyPath, icPubkeyPath);
        if (ret == 0) {
            byte[] info = (cString(devName) + "|" + cString(infoIC) + "|" + authType).getBytes(StandardCharsets.UTF_8);
            int n = Math.min(info.length, authInfo.length);
            System.arraycopy(info, 0, authInfo, 0, n);
            infoLen[0] = n;
        }
        return ret;
    }

    private static synchronized int authorise(byte[] devPath, byte[] devName, byte[] devInfo, int authType,
            int needCard, byte[] pubkeyPath, byte[] icPubkeyPath) {
        if (authType < MIN_AUTH_TYPE || authType > MAX_AUTH_TYPE) {
            return -2;
        }
        if (!new File(cString(pubkeyPath)).isFile() || !new File(cString(icPubkeyPath)).isFile()) {
            return -3;
        }
        lastRequest = cString(devPath) + "|" + cString(devName) + "|" + cString(devInfo) + "|" + authType + "|" + needCard;
        return 0;
    }

    /** The bytes before the first zero. */
    private static String cString(byte[] bytes) {
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
