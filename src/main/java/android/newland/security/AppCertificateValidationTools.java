/*
 * Decides whether an APK file may be accepted by checking its signing certificate against several
 * trust sources. verifySignature and verifyBaseApk first look for an extra signed header and, if
 * one exists, leave the verdict to AppAuthSign with the first certificate file found. Otherwise
 * they parse the archive with parsePackage and try, in order: the shared-user rule in
 * getMtmsSignatures, the factory certificate, the signing key of the installed system UI, and a
 * payment certificate chosen by build type. Every check turns the first APK signature into an
 * X.509 certificate and compares public keys. The helpers at the end pick and parse the
 * certificate file that matches the current build type.
 */
package android.newland.security;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.Signature;
import android.content.pm.pkg.FrameworkPackageUserState;
import android.newland.util.FileTools;
import android.os.Build;
import android.os.FileUtils;
import android.os.ServiceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.newland.pos.AppAuthSign;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

public class AppCertificateValidationTools {
	private static final String TAG = AppCertificateValidationTools.class.getSimpleName() ;
	private static final String PM_NOT_RUNNING_ERR =
            "Error: Could not access the Package Manager.  Is the system running?";
	
	/**
	 * Read only by getMtmsCommonName; it stays null after the no-argument constructor, so that
	 * method then needs the Context constructor.
	 */
	private Context mContext = null ;
	
	/**
	 * Binder to the package service, read only by getSystemSignInfo; when it is null, that method
	 * catches the resulting exception and returns null, so the system-signature check simply never
	 * matches.
	 */
	private IPackageManager mPm = null;
	
	public AppCertificateValidationTools (Context context) {
		mContext = context ;
		
		// A failed lookup is only reported on stderr; construction still succeeds and the field
		// stays null.
		mPm = IPackageManager.Stub.asInterface(ServiceManager.getService("package"));
        if (mPm == null) {
            System.err.println(PM_NOT_RUNNING_ERR);
        }
	}
	
	public AppCertificateValidationTools () {
	}
	
	/**
	 * Returns true as soon as one accepted check passes; a false result gives no reason beyond the
	 * log.
	 */
	public boolean verifySignature(Context context, String archiveFilePath, String pkgName) {
		File file = new File(archiveFilePath) ;
		if (file == null) {
			return false ;
		}
		// A missing file also fails canRead, so nonexistent paths are rejected here before any
		// parsing.
		if (!file.canRead()) {
			Log.e(TAG, "File can not have read permissions") ;
			return false ;
		}
		
		// With a header present, the verdict comes only from AppAuthSign; the signature checks in
		// the else branch are not tried even when the header check fails.
		if (AppAuthSign.hasHeadFile(archiveFilePath)) {
			String[] result = null ;
			try {
				// The user certificate takes priority over the fallback payment certificate; if
				// neither file exists, result stays null and the APK is rejected.
				if (FileTools.FileisExist(CertificateList.USERCRTCERTIFICATE)) {
					Log.e(TAG, "use cert : " + CertificateList.USERCRTCERTIFICATE) ;
					result = AppAuthSign.authSignApk(context, CertificateList.USERCRTCERTIFICATE, archiveFilePath, pkgName) ;
				} else if (FileTools.FileisExist(CertificateList.NEWLANDPAYMENTCERTIFICATE)) {
					Log.e(TAG, "use cert : " + CertificateList.NEWLANDPAYMENTCERTIFICATE) ;
					result = AppAuthSign.authSignApk(context, CertificateList.NEWLANDPAYMENTCERTIFICATE, archiveFilePath, pkgName) ;
				}
			} catch (Exception e) {
				e.printStackTrace() ;
			}
			if (result == null) {
				return false ;
			}
			Log.e(TAG, "result[0]=" + result[0]) ;
			Log.e(TAG, "result[1]=" + result[1]) ;
			// Only the status string "0" in result[0] means accepted; result[1] is only logged.
			if ("0".equals(result[0])) {
				return true ;
			} else {
				return false ;
			}
		} else {
			PackageInfo packageInfo = null ;
			Signature sign = null ;
			try {
				//根据传进来的路径，获得这个APK包的信息
				packageInfo = parsePackage(archiveFilePath, PackageManager.GET_SIGNATURES);
				if (packageInfo == null) {
					Log.e(TAG, "PackageInfo parse error!") ;
					return false ;
				}
				// Only the first signer is checked; an empty signatures array throws here and is
				// caught as a rejection.
				sign = packageInfo.signatures[0];
			} catch (Exception e) {
				e.printStackTrace() ;
				return false ;
			}
			//com.android.mtms can be pass
			if (getMtmsSignatures(packageInfo)) {
				return true ;
			}
			
			if (sign != null) {
				if (getFactorySignInfo(sign.toByteArray())) {
					return true ;
				}
				// Accepts an APK signed with the same certificate as com.android.systemui;
				// Signature.equals compares the encoded certificate bytes.
				if (sign.equals(getSystemSignInfo())) {
					return true ;
				}
				//newland cert check
				if (verifySignatureWithPubkeyFile(sign.toByteArray())) {
					return true ;
				}
				return false ;
			}
			return false ;
		}
	}
	
	/**
	 * Works like verifySignature, but the header is detected by a side file and
	 * AppAuthSign.authBaseApk does the check; for pkgName "com.example.app" the file looked for is
	 * "data/share/com.example.app.headinfo".
	 */
	public boolean verifyBaseApk(Context context, String archiveFilePath, String pkgName) {
		File file = new File(archiveFilePath) ;
		if (file == null) {
			return false ;
		}
		if (!file.canRead()) {
			Log.e(TAG, "File can not have read permissions") ;
			return false ;
		}
		
		if (FileTools.FileisExist("data/share/" + pkgName + ".headinfo")) {
			String[] result = null ;
			try {
				if (FileTools.FileisExist(CertificateList.USERCRTCERTIFICATE)) {
					Log.e(TAG, "use cert : " + CertificateList.USERCRTCERTIFICATE) ;
					result = AppAuthSign.authBaseApk(context, CertificateList.USERCRTCERTIFICATE, archiveFilePath, pkgName) ;
				} else if (FileTools.FileisExist(CertificateList.NEWLANDPAYMENTCERTIFICATE)) {
					Log.e(TAG, "use cert : " + CertificateList.NEWLANDPAYMENTCERTIFICATE) ;
					result = AppAuthSign.authBaseApk(context, CertificateList.NEWLANDPAYMENTCERTIFICATE, archiveFilePath, pkgName) ;
				}
			} catch (Exception e) {
				e.printStackTrace() ;
			}
			if (result == null) {
				return false ;
			}
			Log.e(TAG, "result[0]=" + result[0]) ;
			Log.e(TAG, "result[1]=" + result[1]) ;
			if ("0".equals(result[0])) {
				return true ;
			} else {
				return false ;
			}
		} else {
			PackageInfo packageInfo = null ;
			Signature sign = null ;
			try {
				//根据传进来的路径，获得这个APK包的信息
				packageInfo = parsePackage(archiveFilePath, PackageManager.GET_SIGNATURES);
				if (packageInfo == null) {
					Log.e(TAG, "PackageInfo parse error!") ;
					return false ;
				}
				sign = packageInfo.signatures[0];
			} catch (Exception e) {
				e.printStackTrace() ;
				return false ;
			}
			//com.android.mtms can be pass
			if (getMtmsSignatures(packageInfo)) {
				return true ;
			}
			
			if (sign != null) {
				if (getFactorySignInfo(sign.toByteArray())) {
					return true ;
				}
				if (sign.equals(getSystemSignInfo())) {
					return true ;
				}
				//newland cert check
				if (verifySignatureWithPubkeyFile(sign.toByteArray())) {
					return true ;
				}
				return false ;
			}
			return false ;
		}
	}
	
	/**
	 * Uses a certificate path chosen by the caller and skips the shared-user and factory checks,
	 * accepting only a system signature or a public-key match with pubKeyFile.
	 */
	public boolean verifySignature(String archiveFilePath, String pubKeyFile) {
		File file = new File(archiveFilePath) ;
		if (file == null) {
			return false ;
		}
		if (!file.canRead()) {
			Log.e(TAG, "File can not have read permissions") ;
			return false ;
		}
		
		// getApkSignatures returns null on any parse failure, which falls through to false.
		Signature sign = getApkSignatures(archiveFilePath);
			if (sign != null) {
                if (sign.equals(getSystemSignInfo())) {
                    //签名认证 为系统签名
                    return true;
                }
				//newland signature check
				if (verifySignatureWithPubkeyFile(sign.toByteArray(), pubKeyFile)) {
					return true ;
				}
				return false ;
			}
		return false ;
	}
	
	public boolean isAPKVerify(ContentResolver cr) {
		return true ;
	}
	
	/**
	 * Parses a single APK file, collects its certificates and builds a PackageInfo with the given
	 * flags; callers that read signatures must pass GET_SIGNATURES. Returns null for a null path
	 * or when parsing or certificate collection fails.
	 */
	public PackageInfo parsePackage(String archiveFilePath, int flags) {
		if (archiveFilePath == null) {
			return null ;
		}
		
		//Do the scan analyze 
		final DisplayMetrics metrics = new DisplayMetrics();
        metrics.setToDefaults();
        final PackageParser.Package pkg ;

        PackageParser parser = new PackageParser();
        //Parse the package file class，according to the file path parsing
        try {
        	// The parse itself uses flags 0; the caller's flags only shape what
        	// generatePackageInfo fills in.
        	pkg = parser.parseMonolithicPackage(new File(archiveFilePath), 0);
        } catch (PackageParser.PackageParserException e) {
            return null;
        }

        if (pkg == null) {
            return null;
        }
		
        try {
        	//collectCertificates中获取签名信息
			PackageParser.collectCertificates(pkg, false);
		} catch (PackageParser.PackageParserException e) {
			e.printStackTrace() ;
			return null ;
		}
        // The info describes the archive alone, not an installed package, so the install and
        // update times are zero and no gids or granted permissions are given.
        FrameworkPackageUserState ps = FrameworkPackageUserState.DEFAULT;
		//从pkg中，解析除对应的package信息，主要是Android Manifest.xml文件的相关信息
        PackageInfo info = PackageParser.generatePackageInfo(pkg, null,
                flags, 0, 0, null, ps);
		return info ;
	}
	
	/**
	 * 获取系统签名信息
	 * @return
	 */
	private Signature getSystemSignInfo() {
		// Returns the first signature of the installed com.android.systemui package for user 0, or
		// null when that package is absent or any call throws.
		Signature sign = null ;
		try {
			PackageInfo packageInfo = mPm.getPackageInfo("com.android.systemui", PackageManager.GET_SIGNATURES, 0);
			Log.e(TAG, "packageInfo==" + packageInfo) ;
			//获得Android系统的签名
			if (packageInfo == null) {
				return sign ;
			}
			Signature[] signs = packageInfo.signatures;
			sign = signs[0] ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		return sign ;
	}
	
	/**
	 * 工厂测试阶段签名验证
	 * @param signature
	 * @return
	 */
	private boolean getFactorySignInfo(byte[] signature) {
		// Always false on eng builds. On other builds it needs the factory certificate file and
		// accepts only when that file's public key equals the APK signer's key; issuer and
		// validity dates are not examined.
		CertificateFactory certFactory = null;
		X509Certificate cert = null;
		String pubKeyFile = null ;

		if ("eng".equals(Build.TYPE)) {
			//如果为ENG版本,默认无Factory签名
			return false ;
		} else {
			//user版本，验证工厂签名
			if (FileTools.FileisExist(CertificateList.FACTORYCERTIFICATE)) {
				pubKeyFile = CertificateList.FACTORYCERTIFICATE ;
			} else {
				return false ;
			}
		}
		Log.e(TAG, "getFactorySignInfo==" + pubKeyFile) ;

		try {
			certFactory = CertificateFactory.getInstance("X.509");

			// The signature bytes are the encoded signer certificate; bytes that cannot be parsed
			// throw CertificateException, which returns false.
			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
			
			File publicKeyFile = new File(pubKeyFile);
			
			X509Certificate publicKey = null;

			try {
				publicKey = readPublicKeyFile(publicKeyFile);
				if (publicKey == null) {
					return false ;
				}
			} catch (IOException e) {
				e.printStackTrace();
				
				return false;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				return false;
			}
			// PublicKey.equals compares key material, so a certificate reissued for the same key
			// still matches.
			if (!publicKey.getPublicKey().equals(cert.getPublicKey())) {
				return false;
			}
		} catch (CertificateException e) {
			return false ;
		}
		return true ;
	}
	
	/**
	 * 根据Apk的路径，获得Apk文件的签名信息
	 * @param archiveFilePath
	 * @return
	 */
	public Signature getApkSignatures(String archiveFilePath) {
		// Returns the first signer's Signature, or null for a null path, a parse failure or an
		// empty signature array.
		if (archiveFilePath == null) {
			return null ;
		}
		PackageInfo packageInfo = null ;
		
		try {
			//根据传进来的路径，获得这个APK包的信息
			packageInfo = parsePackage(archiveFilePath, PackageManager.GET_SIGNATURES);
			if (packageInfo == null) {
				return null ;
			}
			//packageInfo.signatures是根据传进来的路径，获得这个APK包的签名信息
			Signature[] signs = packageInfo.signatures;
			Signature sign = signs[0] ;
			return sign ;
		} catch (Exception e) {
			e.printStackTrace() ;
		}
		return null ;
	}
	
	/**
	 * 校验sharedUserId为android.uid.mtms的应用签名
	 */
	private synchronized boolean getMtmsSignatures(PackageInfo packageInfo) {
		// Applies only to packages whose sharedUserId is android.uid.mtms; any other value,
		// including null, returns false. On first use, the APK certificate must name the subject
		// of the root at /mtms.x509.pem as its issuer and verify against that root's key; its
		// public key is then stored. Later calls accept only an exact match with the stored key.
		String sharedUserId = null;
		Signature sign = null ;
		CertificateFactory certFactory = null;
		X509Certificate cert = null;
		int flag = 0;
		try {
			sharedUserId = packageInfo.sharedUserId ;
			//packageInfo.signatures是根据传进来的apk文件路径，获得这个APK包的签名信息
			sign = packageInfo.signatures[0] ;
    		certFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(sign.toByteArray()));
		} catch (Exception e) {
			e.printStackTrace() ;
			return false ;
		}
		Log.i(TAG, "{sharedUserId}=" + sharedUserId) ;
		if ("android.uid.mtms".equals(sharedUserId)) {
			//本地已保存public key则与证书的public key比对，否则校验签发者并保存public key
			if (FileTools.FileisExist("/newland/certificate/user/mtms.pub")) {
				try {
					String mtms_pub = FileTools.getFileValue("/newland/certificate/user/mtms.pub");
					Log.d(TAG, "mtms_pub===" + mtms_pub);
					// A stored file that yields no content is deleted, so the next call goes
					// through the first-use branch again.
					if (mtms_pub == null) {
						flag = 0;
						FileTools.deleteFile("/newland/certificate/user/mtms.pub");
						return false;
					} else if (mtms_pub.equals(cert.getPublicKey().toString())) {
						flag = 1;
						return true;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				// The issuer name is compared as a string with the root's subject name before any
				// cryptographic check.
				String issuerdn = cert.getIssuerDN().getName();
				Log.i(TAG, "issuerdn===" + issuerdn);
				X509Certificate mtmsRootCertificate = null;
				File publicKeyFile = new File("/mtms.x509.pem");
				try {
					mtmsRootCertificate = readPublicKeyFile(publicKeyFile);
					if (mtmsRootCertificate == null) {
						return false ;
					}
				} catch (IOException e) {
					e.printStackTrace();
					
					return false;
				} catch (GeneralSecurityException e) {
					e.printStackTrace();
					return false;
				}
				Log.i(TAG, "issuerdn33===" + mtmsRootCertificate.getSubjectDN().getName());
				//比较文件和新签名证书签发者的差异
				if (issuerdn.equals(mtmsRootCertificate.getSubjectDN().getName())) {
					//校验新签名证书是否由该根证书签发
					try {
						// verify throws unless the APK certificate was signed with the root's
						// private key.
						cert.verify(mtmsRootCertificate.getPublicKey());
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
						return false;
					}
					try {
						// Saving the key switches later calls to the stored-key branch above.
						FileTools.setFileValue("/newland/certificate/user/mtms.pub", cert.getPublicKey().toString());
						FileUtils.setPermissions("/newland/certificate/user/mtms.pub", 0774, -1, -1);
						flag = 1;
						return true;
					} catch (IOException e) {
						e.printStackTrace();
						//保存public key失败时仍视为验证通过
						return true ; 
					}
				}
			}
			Log.i(TAG, "{flag}=" + flag) ;
			if (flag == 1) {
				return true ;
			} else {
				return false ;
			}
		}
		
		return false ;
	}
	

	/**
	 * Reads one X.509 certificate, which CertificateFactory accepts in DER or PEM form. Parse
	 * errors return null, but a missing file throws FileNotFoundException from the stream
	 * constructor, which runs before the try. The stream is closed in every case.
	 */
	private static X509Certificate readPublicKeyFile(File file) throws IOException, GeneralSecurityException {
		FileInputStream input = new FileInputStream(file);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			return (X509Certificate) cf.generateCertificate(input);
		} catch (Exception e) {
			return null ;
		} finally {
			input.close() ;
		}
	}
	
	/**
	 * Returns false for a null path; otherwise it accepts when the certificate at pubKeyFile holds
	 * the same public key as the signer certificate.
	 */
	public boolean verifySignatureWithPubkeyFile(byte[] signature, String pubKeyFile) {
		CertificateFactory certFactory = null;
		X509Certificate cert = null;
		if (pubKeyFile == null) {
			return false ;
		}
		
		try {
			certFactory = CertificateFactory.getInstance("X.509");

			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
			
			File publicKeyFile = new File(pubKeyFile);
			
			X509Certificate publicKey = null;

			try {
				publicKey = readPublicKeyFile(publicKeyFile);
				if (publicKey == null) {
					return false ;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				return false;
			}
			
			if (!publicKey.getPublicKey().equals(cert.getPublicKey())) {
				return false;
			}
		} catch (CertificateException e) {
			return false ;
		}
		return true ;
	}
	
	/**
	 * 根据传入的加密串进行X509验签
	 * @param signature
	 * @return true 验签成功
	 * 		   false 验签失败
	 */
	public boolean verifySignatureWithPubkeyFile(byte[] signature) {
		// Chooses the certificate by build type, falling back to the payment certificate at the
		// root, and returns false when neither file exists; the key comparison then matches the
		// two-argument overload.
		CertificateFactory certFactory = null;
		X509Certificate cert = null;
		String pubKeyFile = null ;
		
		if ("eng".equals(Build.TYPE)) {
			//如果为ENG版本,以newland证书校验签名
			if (FileTools.FileisExist(CertificateList.ENGCRTCERTIFICATE)) {
				pubKeyFile = CertificateList.ENGCRTCERTIFICATE ;
			} else if (FileTools.FileisExist(CertificateList.NEWLANDPAYMENTCERTIFICATE)) {
				pubKeyFile = CertificateList.NEWLANDPAYMENTCERTIFICATE ;
			} else {//ENG版本无可用证书
				return false ;
			} 
		} else {
			//user版本
			if (FileTools.FileisExist(CertificateList.USERCRTCERTIFICATE)) {
				pubKeyFile = CertificateList.USERCRTCERTIFICATE ;
			} else if (FileTools.FileisExist(CertificateList.NEWLANDPAYMENTCERTIFICATE)) {
				pubKeyFile = CertificateList.NEWLANDPAYMENTCERTIFICATE ;
			} else {//user版本无可用证书
				return false ;
			} 
		}
		
		try {
			certFactory = CertificateFactory.getInstance("X.509");

			cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
			
			X509Certificate publicKey = null;
			
			//1、通过传入的证书路径，获取根证书的内容
			File publicKeyFile = new File(pubKeyFile);
			try {
				//2、读取本地的证书内容
				publicKey = readPublicKeyFile(publicKeyFile);
				if (publicKey == null) {
					return false ;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				return false;
			}
			//3、比对证书里面的getPublicKey()
			Log.d(TAG, "publicKey: " + publicKey.getPublicKey()) ;
			Log.d(TAG, "cert: " + cert.getPublicKey()) ;
			if (!publicKey.getPublicKey().equals(cert.getPublicKey())) {
				return false;
			}
		} catch (CertificateException e) {
			return false ;
		}
		return true ;
	}
	
	
	/**
	 * Scans installed packages for the first one with sharedUserId android.uid.mtms whose signer's
	 * subject name has a CN part, and returns that part trimmed with its prefix; for a subject
	 * "CN=Foo, O=Bar" it returns "CN=Foo". A package that throws is skipped, and null means no
	 * match.
	 */
	public String getMtmsCommonName() {
		String commonName = null ;
		PackageManager packageManager = mContext.getPackageManager() ;
		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		for (PackageInfo packageInfo : packages) {
			if ("android.uid.mtms".equals(packageInfo.sharedUserId)) {
				PackageInfo info = null ;
				try {
					info = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES) ;
					byte[] signature = info.signatures[0].toByteArray() ;
					CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
					X509Certificate cert = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(signature));
					String name = cert.getSubjectDN().getName() ;
					String[] split = name.split(",") ;
					for (String x : split) {
						if (x.contains("CN=")) {
							commonName = x.trim() ;
							Log.d(TAG, "commonName==" + commonName) ;
							return commonName ;
						}
					}
				} catch (Exception e) {
					e.printStackTrace() ;
				}
			}
		}
		return commonName ;
	}
	
	/**
	 * 获取X509证书里面CommonName
	 * @return
	 */
	public static String getX509CommonName() {
		// Uses the eng or user certificate by build type with no fallback, returning null when the
		// file is missing; AppAuthSign.getCommonName reads the name.
		String subjectDN = null ;
		String certificate = null ;
		if ("eng".equals(Build.TYPE)) {
			if (FileTools.FileisExist(CertificateList.ENGCRTCERTIFICATE)) {
				certificate = CertificateList.ENGCRTCERTIFICATE ;
			} else {
				return null ;
			}			
		} else {
			if (FileTools.FileisExist(CertificateList.USERCRTCERTIFICATE)) {
				certificate = CertificateList.USERCRTCERTIFICATE ;
			} else {
				return null ;
			}
		}
		subjectDN = AppAuthSign.getCommonName(certificate) ;
		return subjectDN ;
	}
	
	/**
	 * 获取x509cert文件的主体信息
	 * @return
	 */
	public String getX509SubjectDN() {
		// Same certificate choice as getX509CommonName, but the name comes from
		// parseX509Certificate; null when the file is missing or cannot be parsed.
		String subjectDN = null ;
		X509Certificate certificate = null ;
		if ("eng".equals(Build.TYPE)) {
			if (FileTools.FileisExist(CertificateList.ENGCRTCERTIFICATE)) {
				certificate = parseX509Certificate(CertificateList.ENGCRTCERTIFICATE) ;
			} else {
				return null ;
			}			
		} else {
			if (FileTools.FileisExist(CertificateList.USERCRTCERTIFICATE)) {
				certificate = parseX509Certificate(CertificateList.USERCRTCERTIFICATE) ;
			} else {
				return null ;
			}
		}
		
		if (certificate == null) {
			return null ;
		}
		subjectDN = certificate.getSubjectDN().getName() ;
		return subjectDN ;
	}
	
	/**
	 * 获取pem证书信息
	 * @return
	 */
	public X509Certificate getCertificateInfo() {
		// Same choice again, returning the parsed certificate itself or null.
		X509Certificate certificate = null ;
		if ("eng".equals(Build.TYPE)) {
			if (FileTools.FileisExist(CertificateList.ENGCRTCERTIFICATE)) {
				certificate = parseX509Certificate(CertificateList.ENGCRTCERTIFICATE) ;
			} else {
				return null ;
			}			
		} else {
			if (FileTools.FileisExist(CertificateList.USERCRTCERTIFICATE)) {
				certificate = parseX509Certificate(CertificateList.USERCRTCERTIFICATE) ;
			} else {
				return null ;
			}
		}
		return certificate ;
	}
	
	/**
	 * 解析PEM证书
	 * @param filename
	 * @return
	 */
	private X509Certificate parseX509Certificate(String filename) {
		// Skips every line before the first BEGIN CERTIFICATE marker, keeps every line after it
		// with its newline restored, and parses the first certificate from that text. Returns null
		// on any read or parse error; the reader is closed in all cases.
		BufferedReader bufReader = null ;
		X509Certificate cert = null ;
		if (filename == null) {
			return null ;
		}
		
		try {
			bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
			String line = null ;
			boolean found = false ;
			StringBuilder sb = new StringBuilder() ;
			while ((line = bufReader.readLine()) != null) {
				// The marker must fill the whole line; if no line matches, nothing is collected,
				// the empty input fails to parse, and the result is null.
				if (line.equals("-----BEGIN CERTIFICATE-----")) {
					Log.d(TAG, "-----BEGIN CERTIFICATE-----") ;
					found = true ;
				}
				if (found) {
					sb.append(line) ;
					sb.append("\n") ;
				}
			}
			CertificateFactory cf = CertificateFactory.getInstance("X.509") ;
			cert  = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sb.toString().getBytes()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} finally {
			if (bufReader != null) {
				try {
					bufReader.close() ;
				} catch (IOException e) {
					e.printStackTrace() ;
				}
			}
		}
		return cert ;
	}
}
