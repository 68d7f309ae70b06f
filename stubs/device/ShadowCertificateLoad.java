package device;

import android.newland.security.CertificateLoad;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of CertificateLoad's native hsm_osm_load: it reads from the HSM stand-in, Hsm.
 */
@Implements(value = CertificateLoad.class, isInAndroidSdk = false)
public class ShadowCertificateLoad {
    @Implementation
    protected static int JNI_hsm_osm_load(int nIndex, String strID, String strLabel, String strPassword,
            int nObjectType, byte[] DataBuffer, int nDataBufferLength, int nDataType) {
        return Hsm.load(strID, strLabel, strPassword, DataBuffer, nDataBufferLength);
    }
}
