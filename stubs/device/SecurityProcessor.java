package device;

import android.newland.payment.ISecurityProcessorManager;
import android.os.IBinder;

import java.util.Arrays;

/**
 * Stand-in for the terminal's security processor service. It hands out one channel at a time,
 * and answers each command sent with the command followed by the status word 90 00.
 */
public class SecurityProcessor implements ISecurityProcessorManager {
    private static final byte[] STATUS_OK = {(byte) 0x90, 0x00};

    private boolean open;
    private int nextChannel;
    private int channel = -1;
    private IBinder channelOwner;
    private byte[] command;
    private byte[] dwz;
    private byte[] nlp;

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public synchronized void open() {
        open = true;
    }

    @Override
    public synchronized void close() {
        open = false;
        channel = -1;
        channelOwner = null;
        command = null;
    }

    @Override
    public synchronized int getChannel() {
        return channel;
    }

    /** A new channel for the caller, its own again if it holds one; -1 while another holds it. */
    @Override
    public synchronized int requestChannel(IBinder getchan_callback) {
        if (!open || getchan_callback == null || (channel >= 0 && channelOwner != getchan_callback)) {
            return -1;
        }
        if (channel < 0) {
            channel = nextChannel++;
            channelOwner = getchan_callback;
        }
        return channel;
    }

    @Override
    public synchronized int releaseChannel() {
        if (channel < 0) {
            return -1;
        }
        channel = -1;
        channelOwner = null;
        return 0;
    }

    @Override
    public synchronized int send(byte[] command, int timeoutMilliSec) {
        if (!open || command == null) {
            return -1;
        }
        this.command = command.clone();
        return command.length;
    }

    /** The answer to the last command sent, as much as message holds; -1 when none is due. */
    @Override
    public synchronized int recv(byte[] message, int timeoutMilliSec) {
        if (!open || command == null || message == null) {
            return -1;
        }
        byte[] answer = Arrays.copyOf(command, command.length + STATUS_OK.length);
        System.arraycopy(STATUS_OK, 0, answer, command.length, STATUS_OK.length);
        command = null;
        int n = Math.min(message.length, answer.length);
        System.arraycopy(answer, 0, message, 0, n);
        return n;
    }

    /** Keeps both files when both hold data: 0, else -1. */
    @Override
    public synchronized int downloadNlp(byte[] fileDwz, byte[] fileNlp) {
        if (!open || fileDwz == null || fileDwz.length == 0 || fileNlp == null || fileNlp.length == 0) {
            return -1;
        }
        dwz = fileDwz.clone();
        nlp = fileNlp.clone();
        return 0;
    }

    /** The files the last downloadNlp kept, in its order. */
    public synchronized byte[][] downloaded() {
        return new byte[][] {dwz, nlp};
    }
}
