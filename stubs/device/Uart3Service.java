/*
 * Routes port calls to a Loopback and scanner calls to a DecodeEngine, and keeps camera registers,
 * boot files and result callbacks in memory and secure-storage files under storageDir. init
 * succeeds only once open has opened the port, and setconfig and ioctl give 1 only while that init
 * holds. close clears it, so a reopened port needs init again. StartDecode hands any text the
 * engine then holds to every registered callback.
 */
package device;

import android.newland.INLUART3Manager;
import android.newland.os.IResultCallback;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the terminal's uart3 system service: serial port 3 as a loopback, secure-storage
 * files kept in a folder of its own, and the scanner's decode engine over ZXing. Return codes are
 * those NLUART3Manager documents (open/init: 0 is success; setconfig/ioctl/read/write/close: 0 is
 * failure).
 */
public class Uart3Service implements INLUART3Manager {
    static final String VERSION = "uart3 loopback stand-in";

    private final Loopback port = new Loopback();
    private final DecodeEngine engine = new DecodeEngine();
    private final List<IResultCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<Integer, Integer> cameraRegs = new HashMap<>();
    private final Map<String, String> bootFiles = new HashMap<>();
    private final File storageDir;
    private final String serial;
    private boolean initialised;

    /** storageDir keeps the secure-storage files; serial is the scan head's serial number. */
    public Uart3Service(File storageDir, String serial) {
        this.storageDir = storageDir;
        this.serial = serial;
    }

    /** The decode engine's trigger mode in its last StartDecode. */
    public boolean lastTriggerMode() {
        return engine.lastTriggerMode;
    }

    /** The custom boot file kept for a user boot path, or null. */
    public synchronized String customBootFile(String userBootPath) {
        return bootFiles.get(userBootPath);
    }

    @Override
    public IBinder asBinder() {
        // Gives null, whereas a real AIDL Stub returns itself as its Binder.
        return null;
    }

    @Override
    public int open() {
        port.open();
        return 0;
    }

    @Override
    public int openWithType(int type) {
        return open();
    }

    @Override
    public int init() {
        initialised = port.isOpen();
        return initialised ? 0 : -1;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /** The key is the file's name: one for each package and uid. */
    @Override
    public String createSecureStorage(String strPackageName, int nUid) {
        if (strPackageName == null || strPackageName.isEmpty()) {
            return null;
        }
        String key = strPackageName + "." + nUid;
        try {
            new File(storageDir, key).createNewFile();
        } catch (IOException e) {
            return null;
        }
        return key;
    }

    @Override
    public boolean createFile(String strKey, String strValues) {
        if (strKey == null || strValues == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(new File(storageDir, strKey))) {
            out.write(strValues.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean deleteFile(String strKey) {
        return strKey != null && new File(storageDir, strKey).delete();
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public int setconfig(int nData1, int nData2, byte[] Buf) {
        return initialised ? 1 : 0;
    }

    @Override
    public int ioctl(int nCmd, byte[] lParam) {
        return initialised ? 1 : 0;
    }

    @Override
    public int read(byte[] strBuf, int nSize, int nTimeout) {
        return Math.max(0, port.read(strBuf, nSize, nTimeout));
    }

    @Override
    public int write(byte[] strBuf, int nSize, int nTimeout) {
        return Math.max(0, port.write(strBuf, nSize));
    }

    @Override
    public int close() {
        boolean wasOpen = port.isOpen();
        port.close();
        initialised = false;
        return wasOpen ? 1 : 0;
    }

    /** Powers and initialises the decode engine. */
    @Override
    public int initScan(boolean bUseSound, int nVirtualKeyEn) {
        engine.setPower(1);
        return engine.init();
    }

    @Override
    public int callShell(int nDelayMs) {
        return engine.isReady() ? 0 : -1;
    }

    /** The length in bytes of the text the engine holds, 0 when none. */
    @Override
    public int readScan(int nDelayMs) {
        String text = engine.read();
        return text == null ? 0 : text.getBytes(StandardCharsets.UTF_8).length;
    }

    /** The text of Dat from nPos up to nSize. */
    @Override
    public String dealResult(byte[] Dat, int nSize, int nPos) {
        if (Dat == null || nPos < 0 || nSize > Dat.length || nPos > nSize) {
            return null;
        }
        return new String(Dat, nPos, nSize - nPos, StandardCharsets.UTF_8);
    }

    @Override
    public int NLS_SetPWR(int nPowerOnOff) {
        return engine.setPower(nPowerOnOff);
    }

    @Override
    public int NLS_Init() {
        return engine.init();
    }

    @Override
    public int NLS_Deinit() {
        return engine.deinit();
    }

    @Override
    public int NLS_SetScn(String strTriggerId, String strElement, String strElementDetail) {
        return engine.isReady() && strTriggerId != null ? 0 : -1;
    }

    /** Decodes; each registered callback is handed the text found. */
    @Override
    public boolean StartDecode(byte[] _ImgData, int ImageW, int ImageH, boolean TriggerMode) throws RemoteException {
        boolean started = engine.start(_ImgData, ImageW, ImageH, TriggerMode);
        String text = engine.read();
        if (text != null) {
            for (IResultCallback callback : callbacks) {
                callback.onResult(text);
            }
        }
        return started;
    }

    @Override
    public boolean StopDecode() {
        return engine.stop();
    }

    @Override
    public String ReadResult() {
        return engine.read();
    }

    @Override
    public int GetThk88Sn(byte[] SnBuff) {
        return DecodeEngine.fillSerial(serial, SnBuff);
    }

    @Override
    public int SetEncodeFormat(String Format) {
        return engine.setEncodeFormat(Format);
    }

    @Override
    public String NLS_GetVersion() {
        return DecodeEngine.VERSION;
    }

    /** The register's value, 0 when never set. */
    @Override
    public synchronized int GetCameraReg(byte RegAddr, byte RegValue) {
        return cameraRegs.getOrDefault(RegAddr & 0xff, 0);
    }

    /** Sets the register pair RegAddr, RegAddr+1. */
    @Override
    public synchronized int SetCameraReg(byte RegAddr, byte RegValue1, byte RegValue2) {
        cameraRegs.put(RegAddr & 0xff, RegValue1 & 0xff);
        cameraRegs.put((RegAddr & 0xff) + 1, RegValue2 & 0xff);
        return 0;
    }

    @Override
    public void registerCallback(IResultCallback listener) {
        if (listener != null && !callbacks.contains(listener)) {
            callbacks.add(listener);
        }
    }

    @Override
    public void unregisterCallback(IResultCallback listener) {
        callbacks.remove(listener);
    }

    @Override
    public synchronized boolean SetCustomBootFile(String strCustBoot, String strUserBootPath) {
        if (strCustBoot == null || strUserBootPath == null) {
            return false;
        }
        bootFiles.put(strUserBootPath, strCustBoot);
        return true;
    }

    @Override
    public synchronized boolean RemoveCustomBootFile(String strUserBootPath) {
        return bootFiles.remove(strUserBootPath) != null;
    }
}
