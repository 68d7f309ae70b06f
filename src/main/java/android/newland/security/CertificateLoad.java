/*
 * Loads an object through a native library and can back it up to a local file. The static
 * initializer loads the native library when the class is first used, before the native method can
 * be called. hsm_osm_load forwards its arguments to that native method, logs the returned code and
 * returns it. cerKeep calls it into a fixed buffer and writes the returned number of bytes to a
 * file.
 */
package android.newland.security;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CertificateLoad
{
    static{
        System.loadLibrary("CertificateLoadApi");
    }
        private static native int JNI_hsm_osm_load(int nIndex, String strID, String strLabel, String strPassword, int nObjectType, byte[] DataBuffer, int nDataBufferLength, int nDataType);

    public static int hsm_osm_load(int nIndex, String strID, String strLabel, String strPassword, int nObjectType, byte[] DataBuffer, int nDataBufferLength, int nDataType)
    {
        int ret =JNI_hsm_osm_load(nIndex, strID,strLabel, strPassword, nObjectType, DataBuffer, nDataBufferLength, nDataType);
        Log.e("加载证书",""+ret);
        return ret;
    }

    // 备份本地证书
    public static void cerKeep(){
        byte[] yingyongBuffer = new byte[8192];
        // A positive return is taken as the count of bytes filled in the buffer; zero or a
        // negative code counts as failure and nothing is written.
        int yingyonglen = hsm_osm_load(0, "unionpay01","unionpay01", "", 2, yingyongBuffer, 8192, 0);
        if(yingyonglen > 0){
            Log.d("读取应用证书","成功");
            // 将byte保存为证书
            byte[] trueDataBuffer = new byte[yingyonglen];
            // Copies only the filled prefix, so the saved file holds exactly the returned byte
            // count rather than the whole buffer.
            System.arraycopy(yingyongBuffer, 0, trueDataBuffer, 0, yingyonglen);
            // 保存证书到本地
            File file = new File("/data/share/hsm", "unionpay01");
                FileOutputStream outStream;
            try {
                outStream = new FileOutputStream(file);
                outStream.write(trueDataBuffer);
                outStream.close();
                Log.e("应用证书","保存证书至本地");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Log.d("读取应用证书","失败");
        }
    }
}
