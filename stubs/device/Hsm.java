package device;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the terminal's HSM behind hsm_osm_load (libCertificateJudgeApi and
 * libCertificateLoadApi): it holds objects by id and label that a caller loads into it, as the
 * terminal's factory would.
 */
public final class Hsm {
    private static final Map<String, byte[]> OBJECTS = new HashMap<>();
    private static final Map<String, String> PASSWORDS = new HashMap<>();

    private Hsm() {
    }

    /** Loads an object, as the factory would. */
    public static synchronized void put(String id, String label, String password, byte[] data) {
        OBJECTS.put(id + "/" + label, data.clone());
        PASSWORDS.put(id + "/" + label, password);
    }

    public static synchronized void clear() {
        OBJECTS.clear();
        PASSWORDS.clear();
    }

    /**
     * Copies the object into buffer: @return its length; -1 for an unknown id and label, -2 for a
     * wrong password, -3 when the buffer can't hold it.
     */
    static synchronized int load(String id, String label, String password, byte[] buffer, int bufferLength) {
        byte[] data = OBJECTS.get(id + "/" + label);
        if (data == null) {
            return -1;
        }
        if (!PASSWORDS.get(id + "/" + label).equals(password)) {
            return -2;
        }
        if (buffer == null || data.length > Math.min(bufferLength, buffer.length)) {
            return -3;
        }
        System.arraycopy(data, 0, buffer, 0, data.length);
        return data.length;
    }
}
