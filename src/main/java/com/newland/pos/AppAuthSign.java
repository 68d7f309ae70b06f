/*
 * Exposes native functions from the appAuthWithDylib library, which is loaded once when the class
 * initialises, plus a few Java helpers around them. hasHeadFile checks an archive for a .headinfo
 * entry under META-INF. authSignApk and authBaseApk each pick a temporary directory and then call
 * one of the two native signers. authSign, authSignNewland, authSignNewland2 and authExit are
 * static synchronized, so calls to any of these four serialise on the class lock, while the other
 * natives take no lock.
 */
package com.newland.pos;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * 应用签名类
 */
public class AppAuthSign {
    private static final String TAG = AppAuthSign.class.getSimpleName();
    // 声明一个方法，该方法来自so文件
    public static synchronized native String[] authSign(String file1,
                                                        String file2);

    /**
     * Called by authSignApk with the app cache directory as tmpDir.
     */
    public static synchronized native String[] authSignNewland(String file1,
                                                               String file2, String file3,String tmpDir);

    /**
     * Called by authBaseApk with a fixed directory string as tmpDir.
     */
    public static synchronized native String[] authSignNewland2(String file1,
                                                               String file2, String file3,String tmpDir);
    public static synchronized native void authExit(boolean isSign,
                                                    String saveFileName);    

    public static native boolean hasDylib();

    public static native String[] getInfoByName(String data);

    public static native String[] getVersions();

    public static native boolean removeEntry(String zipFile, String apkFile);

    public static native String getExtKeyUsage(String certFile);

    public static native int getASN1Field(String certFile, String kindStr, String path,
                                          String algStr);

    public static native int digest(String dataFile, String hashAlg, String digestFile);

    public static native int sign(String dataFile, String algStr, String keyFile,
                                  String signFile);

    public static native int getCertPubKey(String certFile, String pubkeyFile);

    public static native int verifyCert(String algStr, String certFile);

    public static native int verifyCertChain(String certFileList, String cacertFile);

    public static native int gmsslVerify(String dataFile, String signFile,
                                         String pubkeyFile);

    public static native int gmsslVerifyWithCert(String dataFile,
                                                 String signFile, String certFile);

    public static native int signVerify(String algStr, String dataFile,
                                        String signFile, String pubkeyFile);

    public static native int rsaVerify(String dataFile, String pkeyFile,
                                       String signFile, String hashAlg);

    public static native int rsaVerifyWithCert(String dataFile,
                                                String signFile, String oid, String hashAlg);

    public static native String getCommonName(String certFile);

    public static native int comparePubkey(String certSubjectPubkeyFile, String certIssuePubkeyFile);

    // 加载so库
    static {
        // Runs once when the class is first used. If the library cannot be loaded, class
        // initialisation fails and none of the members here can be used.
        System.loadLibrary("appAuthWithDylib");
    }

    // 检验是否有头文件
    public static boolean hasHeadFile(String strAppPrivCrtPath)   {
        // Scans every archive entry for a name that contains META-INF and ends with .headinfo, and
        // stops at the first match. Example: META-INF/app.headinfo matches, while app.headinfo at
        // the archive root does not.
        File zipFile = new File(strAppPrivCrtPath);
        ZipFile zip = null;
        ZipEntry entry = null;
        boolean flag = false;
        try {
            // A path that is missing or is not a zip makes this constructor throw an IOException.
            // The catch treats that the same as an archive without a head file and returns false.
            zip = new ZipFile(zipFile);
            Enumeration<? extends ZipEntry> enu = zip.entries();
            while (enu.hasMoreElements()) {
                entry = enu.nextElement();
                if (entry.getName().contains("META-INF")) {

                    if (entry.getName().endsWith(".headinfo")) {
                        flag = true;
                        break;
                    }
                }
            }
            if (!flag) {
                Log.d(TAG, "has no headFile!");
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "has no headFile!");
            return false;
        }
        Log.d(TAG, "has headFile!");
        return true;
    }
    
    public static String[] authSignApk(Context context,String strAppPrivCrtPath,String strSignFilePath,String pkgName){
        // Uses the app's private cache directory as the native temporary directory. The native
        // call takes the sign file path first, then the certificate path, then the package name.
        String dir = context.getCacheDir().getAbsolutePath();
        return authSignNewland(strSignFilePath, strAppPrivCrtPath,pkgName, dir);
    }
    
    public static String[] authBaseApk(Context context,String strAppPrivCrtPath,String strSignFilePath,String pkgName){
        // Unlike authSignApk, this passes a fixed directory string instead of the cache directory,
        // so the context argument goes unused.
        String dir = "data/share/";
        return authSignNewland2(strSignFilePath, strAppPrivCrtPath,pkgName, dir);
    }
}
