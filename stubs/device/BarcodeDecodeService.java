package device;

import android.newland.hardware.scanner.IBarcodeDecodeService;
import android.os.IBinder;

/**
 * Stand-in for the terminal's barcode decode service: its decode engine hands the image's
 * luminance bytes on to ZXing.
 */
public class BarcodeDecodeService implements IBarcodeDecodeService {
    private final DecodeEngine engine = new DecodeEngine();
    private final String serial;

    /** serial is the scan head's serial number. */
    public BarcodeDecodeService(String serial) {
        this.serial = serial;
    }

    @Override
    public IBinder asBinder() {
        return null;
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
    public String NLS_GetVersion() {
        return DecodeEngine.VERSION;
    }

    @Override
    public boolean StartDecode(byte[] data, int width, int height) {
        return engine.start(data, width, height, false);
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
}
