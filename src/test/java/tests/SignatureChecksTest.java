/*
 * Checks AppCertificateValidationTools, AppAuthSign and the HSM backup classes against
 * certificates that DevicePaths writes at device paths and APK fixtures read from the /apk/
 * resources. setUp places the payment certificate before every test and tearDown calls
 * paths.cleanUp and Hsm.clear, so files and HSM entries from one test do not reach the next.
 * Head-info APKs are built here: zip writes the entries, headInfo signs their names and contents
 * with the payment key, and ShadowBuild.setType chooses between the user and eng certificates.
 */
package tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.newland.security.AppCertificateValidationTools;
import android.newland.security.CertificateJudge;
import android.newland.security.CertificateList;
import android.newland.security.CertificateLoad;

import com.newland.pos.AppAuthSign;

import device.Hsm;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SignatureChecksTest {
    /**
     * Where the MTMS app's public key is kept once its check passes; a later check of the same APK
     * depends on it.
     */
    private static final String MTMS_PUB = "/newland/certificate/user/mtms.pub";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DevicePaths paths = new DevicePaths();
    private Application app;
    private AppCertificateValidationTools tools;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        tools = new AppCertificateValidationTools(app);
        // With this certificate in place, app-payment.apk passes in every test without further
        // setup.
        paths.write(CertificateList.NEWLANDPAYMENTCERTIFICATE, fixture("payment.pem"));
    }

    @After
    public void tearDown() {
        paths.cleanUp();
        Hsm.clear();
    }

    private static byte[] fixture(String name) throws IOException {
        // getResourceAsStream returns null for an absent resource, so a missing fixture fails with
        // NullPointerException at readAllBytes.
        try (InputStream in = SignatureChecksTest.class.getResourceAsStream("/apk/" + name)) {
            return in.readAllBytes();
        }
    }

    private String apk(String name) throws IOException {
        // The fixture is copied into the temporary folder because the tools take a file path.
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), fixture(name));
        return file.getPath();
    }

    private static X509Certificate certificate(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(fixture(name)));
    }

    /** A head info as the terminal's signing tool makes it: the payment key's signature over the APK's entries. */
    private static byte[] headInfo(String apk) throws Exception {
        // Each entry adds its UTF-8 name and then its content, in the order the zip lists them, to
        // one SHA256withRSA signature made with payment.pk8.
        java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(fixture("payment.pk8"))));
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                signer.update(entry.getName().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = zip.getInputStream(entry)) {
                    signer.update(in.readAllBytes());
                }
            }
        }
        return signer.sign();
    }

    /** A zip of a manifest and a dex entry holding dex, and a META-INF/CERT.headinfo entry when head is given. */
    private File zip(String name, String dex, byte[] head) throws IOException {
        File file = new File(folder.getRoot(), name);
        // Entries go in a fixed order, manifest, dex, then head info, so a zip made without head
        // info holds the same entries in the same order as the signed one, apart from
        // META-INF/CERT.headinfo.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write("manifest".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.getBytes(StandardCharsets.UTF_8));
            if (head != null) {
                zip.putNextEntry(new ZipEntry("META-INF/CERT.headinfo"));
                zip.write(head);
            }
        }
        return file;
    }

    /** An APK whose head info was made over its own entries, or over other content when tampered. */
    private String headInfoApk(String name, boolean tampered) throws Exception {
        // The head info is computed over a zip without the head entry; when tampered that zip
        // holds dex-original, so the signature does not match the dex the final APK carries.
        byte[] head = headInfo(zip(name + ".plain", tampered ? "dex-original" : "dex", null).getPath());
        return zip(name, "dex", head).getPath();
    }

    @Test
    public void apkSignedByThePaymentCertificatesKeyPassesAndOthersAreRefused() throws Exception {
        assertTrue(tools.verifySignature(app, apk("app-payment.apk"), "tests.app"));
        assertFalse(tools.verifySignature(app, apk("app-other.apk"), "tests.app"));
        // A missing file gives false, not an exception.
        assertFalse(tools.verifySignature(app, folder.getRoot() + "/missing.apk", "tests.app"));
        assertTrue(tools.verifySignature(app, headInfoApk("head.apk", false), "tests.head"));
        assertFalse(tools.verifySignature(app, headInfoApk("forged.apk", true), "tests.head"));
        // getApkSignatures returns the DER encoding of the signing certificate, here the payment
        // one.
        assertArrayEquals(certificate("payment.pem").getEncoded(), tools.getApkSignatures(apk("app-payment.apk")).toByteArray());
        assertEquals("tests.app", tools.parsePackage(apk("app-payment.apk"), 0).packageName);
    }

    @Test
    public void mtmsAppPassesWhenIssuedByTheMtmsRootAndKeepsItsKey() throws Exception {
        paths.write("/mtms.x509.pem", fixture("mtms-root.pem"));
        // MTMS_PUB's directory must exist for the check to store the key there.
        paths.mkdirs(new File(MTMS_PUB).getParentFile());
        String mtms = apk("app-mtms.apk");
        assertTrue(tools.verifySignature(app, mtms, "tests.mtms"));
        // The kept key is the text of the certificate's PublicKey.toString, not its encoded form.
        assertEquals(certificate("mtms.pem").getPublicKey().toString(), new String(Files.readAllBytes(new File(MTMS_PUB).toPath()), StandardCharsets.UTF_8));
        assertTrue(tools.verifyBaseApk(app, mtms, "tests.mtms"));

        // With another certificate's key stored in its place, the same APK that passed above now
        // fails.
        paths.write(MTMS_PUB, certificate("other.pem").getPublicKey().toString());
        assertFalse(tools.verifySignature(app, mtms, "tests.mtms"));
    }

    @Test
    public void factoryCertificateCountsOnAUserBuildOnly() throws Exception {
        // The factory certificate accepts app-other.apk only on a user build; on eng the same APK
        // is refused.
        paths.write(CertificateList.FACTORYCERTIFICATE, fixture("other.pem"));
        String other = apk("app-other.apk");
        ShadowBuild.setType("user");
        assertTrue(tools.verifySignature(app, other, "tests.app"));
        ShadowBuild.setType("eng");
        assertFalse(tools.verifySignature(app, other, "tests.app"));
    }

    @Test
    public void baseApkIsCheckedByItsKeptHeadInfoOrElseItsSigner() throws Exception {
        String payment = apk("app-payment.apk");
        String other = apk("app-other.apk");
        assertTrue(tools.verifyBaseApk(app, payment, "tests.app"));
        assertFalse(tools.verifyBaseApk(app, other, "tests.app"));
        paths.write("data/share/tests.app.headinfo", headInfo(payment));
        // With a kept head info made from app-payment.apk under the package's name, that APK still
        // passes and app-other.apk still fails.
        assertTrue(tools.verifyBaseApk(app, payment, "tests.app"));
        assertFalse(tools.verifyBaseApk(app, other, "tests.app"));
    }

    @Test
    public void apkIsCheckedAgainstAGivenCertificateFile() throws Exception {
        File paymentCert = folder.newFile("payment.pem");
        Files.write(paymentCert.toPath(), fixture("payment.pem"));
        File otherCert = folder.newFile("other.pem");
        Files.write(otherCert.toPath(), fixture("other.pem"));
        assertTrue(tools.verifySignature(apk("app-payment.apk"), paymentCert.getPath()));
        assertFalse(tools.verifySignature(apk("app-payment.apk"), otherCert.getPath()));
        assertFalse(tools.verifySignature(apk("app-other.apk"), paymentCert.getPath()));
    }

    @Test
    public void unreadableCertificateFilesRefuseTheApkRatherThanThrow() throws Exception {
        // Corrupt factory and MTMS root certificates on a user build make all three checks return
        // false instead of throwing.
        File corrupt = paths.write(CertificateList.FACTORYCERTIFICATE, "not a certificate");
        paths.write("/mtms.x509.pem", "not a certificate");
        ShadowBuild.setType("user");
        assertFalse(tools.verifySignature(apk("app-payment.apk"), corrupt.getPath()));
        assertFalse(tools.verifySignature(app, apk("app-other.apk"), "tests.app"));
        assertFalse(tools.verifySignature(app, apk("app-mtms.apk"), "tests.mtms"));
    }

    @Test
    public void certificateFactsComeFromTheBuildsCertificate() throws Exception {
        ShadowBuild.setType("user");
        // Without user or eng certificate files both lookups return null.
        assertNull(AppCertificateValidationTools.getX509CommonName());
        assertNull(tools.getCertificateInfo());
        paths.write(CertificateList.USERCRTCERTIFICATE, fixture("payment.pem"));
        paths.write(CertificateList.ENGCRTCERTIFICATE, fixture("other.pem"));
        // A user build reads USERCRTCERTIFICATE and an eng build ENGCRTCERTIFICATE;
        // getX509CommonName returns the name without a CN= prefix.
        assertEquals("Payment Test Signer", AppCertificateValidationTools.getX509CommonName());
        assertEquals(certificate("payment.pem").getSubjectDN().getName(), tools.getX509SubjectDN());
        assertEquals(certificate("payment.pem"), tools.getCertificateInfo());
        ShadowBuild.setType("eng");
        assertEquals("Other Test Signer", AppCertificateValidationTools.getX509CommonName());
        assertEquals(certificate("other.pem"), tools.getCertificateInfo());
    }

    @Test
    public void mtmsCommonNameComesFromTheInstalledMtmsPackage() throws Exception {
        assertNull(tools.getMtmsCommonName());
        PackageInfo info = new PackageInfo();
        info.packageName = "tests.mtms";
        info.sharedUserId = "android.uid.mtms";
        info.signatures = new Signature[] {new Signature(certificate("mtms.pem").getEncoded())};
        shadowOf(app.getPackageManager()).installPackage(info);
        // The name comes from the certificate of the installed package with sharedUserId
        // android.uid.mtms and keeps its CN= prefix; with no such package it is null.
        assertEquals("CN=MTMS Test App", tools.getMtmsCommonName());
    }

    @Test
    public void headFileIsFoundOnlyInApksThatCarryOne() throws Exception {
        // An APK built with a head entry gives true; a signed fixture without one and a missing
        // path give false.
        assertTrue(AppAuthSign.hasHeadFile(headInfoApk("head.apk", false)));
        assertFalse(AppAuthSign.hasHeadFile(apk("app-payment.apk")));
        assertFalse(AppAuthSign.hasHeadFile(folder.getRoot() + "/missing.apk"));
    }

    @Test
    public void hsmCertificatesAreBackedUpWhenTheHsmHoldsThem() throws Exception {
        paths.mkdirs(new File("/data/share/tmp"));
        paths.mkdirs(new File("/data/share/hsm"));
        CertificateJudge.certJudge();
        CertificateJudge.certKeep();
        CertificateLoad.cerKeep();
        // With the HSM empty, the three calls leave both directories empty.
        assertEquals(0, new File("/data/share/tmp").list().length);
        assertEquals(0, new File("/data/share/hsm").list().length);

        Hsm.put("trust01", "trust01", "", fixture("mtms-root.pem"));
        Hsm.put("client2048", "client2048", "123456", fixture("payment.pem"));
        Hsm.put("unionpay01", "unionpay01", "", fixture("other.pem"));
        CertificateJudge.certJudge();
        CertificateJudge.certKeep();
        CertificateLoad.cerKeep();
        // Once the HSM holds three entries, client2048 and trust01 are copied to /data/share/tmp
        // beside an isExist marker, and unionpay01 to /data/share/hsm.
        assertTrue(new File("/data/share/tmp/isExist").exists());
        assertArrayEquals(fixture("payment.pem"), Files.readAllBytes(new File("/data/share/tmp/client2048").toPath()));
        assertArrayEquals(fixture("mtms-root.pem"), Files.readAllBytes(new File("/data/share/tmp/trust01").toPath()));
        assertArrayEquals(fixture("other.pem"), Files.readAllBytes(new File("/data/share/hsm/unionpay01").toPath()));

        Hsm.put("client2048", "client2048", "654321", fixture("other.pem"));
        CertificateJudge.certKeep();
        // A later change to client2048 in the HSM does not replace the backup already made.
        assertArrayEquals(fixture("payment.pem"), Files.readAllBytes(new File("/data/share/tmp/client2048").toPath()));
    }
}
