/*
 * Absolute paths of the certificate files read by the validation code: user and eng sets chosen by
 * build type, a factory certificate, and root-level certificates used as a fallback.
 */
package android.newland.security;

public class CertificateList {

	/**
	 * user 
	 */
	public static final String USERCERTIFICATELISTPEM     = "/newland/certificate/user/certificate-list.pem";

	/**
	 * Checked first on non-eng builds, before the payment certificate at the root.
	 */
	public static final String USERCRTCERTIFICATE         = "/newland/certificate/user/Payment.crt";
	public static final String USERCERTIFICATE            = "/newland/certificate/user/Payment.x509.pem";

	/**
	 * eng
	 */
	public static final String ENGCERTIFICATELISTPEM      = "/newland/certificate/eng/certificate-list.pem";

	public static final String ENGCRTCERTIFICATE          = "/newland/certificate/eng/Payment.crt";

	/**
	 * factory certificate
	 */
	public static final String FACTORYCERTIFICATE           = "/factory.x509.pem";

	/**
	 * newland certificate
	 */
	public static final String NEWLANDROOTCERTIFICATE     = "/newland.x509.pem";
	public static final String NEWLANDPAYMENTCERTIFICATE  = "/Payment.x509.pem";
	
}
