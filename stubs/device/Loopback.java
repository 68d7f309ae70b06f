package device;

import java.util.Arrays;

/**
 * Stand-in for a serial line whose far end is wired back: what is written is read back, in order.
 * Shared by the uart3 and virtual COM stand-ins.
 */
final class Loopback {
    private boolean open;
    private byte[] pending = new byte[0];

    synchronized void open() {
        open = true;
    }

    synchronized boolean isOpen() {
        return open;
    }

    /** Closes the line; what was not read is lost. */
    synchronized void close() {
        open = false;
        pending = new byte[0];
    }

    /** @return the bytes taken, or -1 when the line is closed */
    synchronized int write(byte[] buf, int size) {
        if (!open) {
            return -1;
        }
        int n = Math.max(0, Math.min(size, buf.length));
        byte[] all = Arrays.copyOf(pending, pending.length + n);
        System.arraycopy(buf, 0, all, pending.length, n);
        pending = all;
        notifyAll();
        return n;
    }

    /** Waits up to timeoutMs for data; @return the bytes read, 0 on timeout, -1 when closed */
    synchronized int read(byte[] buf, int size, int timeoutMs) {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        try {
            while (open && pending.length == 0 && System.currentTimeMillis() < deadline) {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!open) {
            return -1;
        }
        int n = Math.max(0, Math.min(Math.min(size, buf.length), pending.length));
        System.arraycopy(pending, 0, buf, 0, n);
        pending = Arrays.copyOfRange(pending, n, pending.length);
        return n;
    }
}
