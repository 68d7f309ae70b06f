package device;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the terminal's barcode decode engine: it hands the image's luminance bytes on to
 * ZXing. Shared by the uart3 and barcode decode service stand-ins.
 */
final class DecodeEngine {
    static final String VERSION = "decode engine stand-in (ZXing core)";

    private boolean powered;
    private boolean initialised;
    private String charset;
    private String result;
    boolean lastTriggerMode;

    synchronized int setPower(int on) {
        powered = on != 0;
        initialised &= powered;
        return 0;
    }

    synchronized int init() {
        initialised = powered;
        return powered ? 0 : -1;
    }

    synchronized int deinit() {
        initialised = false;
        return 0;
    }

    synchronized boolean isReady() {
        return initialised;
    }

    synchronized int setEncodeFormat(String format) {
        try {
            if (!Charset.isSupported(format)) {
                return -1;
            }
        } catch (IllegalArgumentException e) {
            return -1;
        }
        charset = format;
        return 0;
    }

    /**
     * Decodes the first width*height bytes of image as luminance.
     *
     * @return false when the engine is not initialised or the image is too small; else true, with
     *         the text found (or null) kept for read()
     */
    synchronized boolean start(byte[] image, int width, int height, boolean triggerMode) {
        lastTriggerMode = triggerMode;
        result = null;
        if (!initialised || image == null || width <= 0 || height <= 0 || image.length < width * height) {
            return false;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (charset != null) {
            hints.put(DecodeHintType.CHARACTER_SET, charset);
        }
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(image, width, height, 0, 0, width, height, false))), hints).getText();
        } catch (ReaderException e) {
            result = null;
        }
        return true;
    }

    synchronized String read() {
        return result;
    }

    synchronized boolean stop() {
        result = null;
        return true;
    }

    /** Copies serial's bytes into buf: @return their length, or -1 when buf can't hold them */
    static int fillSerial(String serial, byte[] buf) {
        byte[] sn = serial.getBytes(Charset.forName("US-ASCII"));
        if (buf == null || buf.length < sn.length) {
            return -1;
        }
        System.arraycopy(sn, 0, buf, 0, sn.length);
        return sn.length;
    }
}
