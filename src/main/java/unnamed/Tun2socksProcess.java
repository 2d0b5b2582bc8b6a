package unnamed;

import android.content.Context;

import java.io.File;

/**
 * The older version's tun2socks: the executable shipped as a native library and the unix socket
 * through which it takes the TUN descriptor. running is true while the VPN wants it.
 */
public final class Tun2socksProcess {
    public volatile boolean running;
    public final File sockFile;
    public final File executable;

    public Tun2socksProcess(Context context) {
        this.executable = new File(context.getApplicationInfo().nativeLibraryDir, "libtun2socks.so");
        this.sockFile = new File(context.getFilesDir(), "sock_path");
    }
}
