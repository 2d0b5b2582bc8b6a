package unnamed;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Kind 1 hands the TUN descriptor to tun2socks over its unix socket. tun2socks is started after
 * this task, so it retries until the socket takes the descriptor or tun2socks is no longer wanted.
 */
public final class ReaderTask implements Runnable {
    public final Tun2socksProcess process;
    public final int kind;
    public final FileDescriptor fd;

    public ReaderTask(Tun2socksProcess process, int kind, FileDescriptor fd) {
        this.process = process;
        this.kind = kind;
        this.fd = fd;
    }

    @Override
    public void run() {
        if (kind != 1) {
            return;
        }
        for (int attempt = 0; attempt < 50 && process.running; attempt++) {
            try {
                Thread.sleep(100L * attempt);
                LocalSocket socket = new LocalSocket();
                try {
                    socket.connect(new LocalSocketAddress(process.sockFile.getAbsolutePath(),
                            LocalSocketAddress.Namespace.FILESYSTEM));
                    socket.setFileDescriptorsForSend(new FileDescriptor[]{fd});
                    socket.getOutputStream().write(42);
                } finally {
                    socket.close();
                }
                Log.d("Tun2socks", "TUN fd sent");
                return;
            } catch (IOException e) {
                Log.d("Tun2socks", "send fd: " + e.getMessage());
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
