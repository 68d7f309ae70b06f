package device;

import com.newland.pos.AppAuthSign;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Stand-in for the terminal's signing library libappAuthWithDylib, as a Robolectric shadow of the
 * three natives the project's code calls. A head info is a SHA256withRSA signature, by the
 * certificate's key, over the APK's other entries in the zip's order: for each file entry, its name
 * (UTF-8) and then its bytes. The answer is {"0", message} when it verifies, {code, message}
 * otherwise.
 */
@Implements(value = AppAuthSign.class, isInAndroidSdk = false)
public class ShadowAppAuthSign {
    static final String HEAD_INFO = ".headinfo";

    /** The head info is the APK's META-INF/*.headinfo entry. */
    @Implementation
    protected static String[] authSignNewland(String apkFile, String certFile, String pkgName, String tmpDir) {
        try (ZipFile zip = new ZipFile(apkFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().startsWith("META-INF/") && entry.getName().endsWith(HEAD_INFO)) {
                    try (InputStream in = zip.getInputStream(entry)) {
                        return verify(zip, in.readAllBytes(), certFile);
                    }
                }
            }
            return new String[] {"-2", "no head info in " + apkFile};
        } catch (IOException e) {
            return new String[] {"-1", e.toString()};
        }
    }

    /** The head info is kept beside the APK as <tmpDir><pkgName>.headinfo. */
    @Implementation
    protected static String[] authSignNewland2(String apkFile, String certFile, String pkgName, String tmpDir) {
        try (ZipFile zip = new ZipFile(apkFile)) {
            return verify(zip, Files.readAllBytes(new File(tmpDir + pkgName + HEAD_INFO).toPath()), certFile);
        } catch (IOException e) {
            return new String[] {"-1", e.toString()};
        }
    }

    /** The certificate subject's CN value, null when the file holds none. */
    @Implementation
    protected static String getCommonName(String certFile) {
        try {
            for (Rdn rdn : new LdapName(readCertificate(certFile).getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (IOException | GeneralSecurityException | InvalidNameException e) {
            return null;
        }
        return null;
    }

    private static String[] verify(ZipFile zip, byte[] headInfo, String certFile) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(readCertificate(certFile).getPublicKey());
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().endsWith(HEAD_INFO)) {
                    continue;
                }
                signature.update(entry.getName().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = zip.getInputStream(entry)) {
                    signature.update(in.readAllBytes());
                }
            }
            if (signature.verify(headInfo)) {
                return new String[] {"0", "head info verified"};
            }
            return new String[] {"-3", "head info does not verify"};
        } catch (GeneralSecurityException e) {
            return new String[] {"-4", e.toString()};
        }
    }

    private static X509Certificate readCertificate(String certFile) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(certFile)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
