package unnamed;

import android.util.Log;

import com.renrarix.vpn.service.LocalVPNService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The older core (Python): kind 0 runs start.py and returns when it exits; kind 1 waits for the
 * core's control port and restarts the core once if it does not come up.
 */
public final class PythonTask implements Runnable {
    public final LocalVPNService service;
    public final int kind;

    public PythonTask(LocalVPNService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    /** True once the control port takes a connection, false after the given seconds. */
    public static boolean waitForCore(int seconds) {
        for (int i = 0; i < seconds; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", LocalVPNService.getXxnetPort()), 1000);
                return true;
            } catch (IOException e) {
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException interrupted) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public void run() {
        if (kind == 0) {
            String root = MainApplication.instance.manager.runningPath;
            try {
                ShellExec.Result result = ShellExec.run("cd " + root
                        + " && python/bin/python3 xxnet/code/default/launcher/start.py");
                Log.d("LocalVPNService", "python exited " + result.exitCode + ": " + result.output);
            } catch (IOException | InterruptedException e) {
                Log.e("LocalVPNService", "python launch failed", e);
            }
        } else if (kind == 1 && !waitForCore(60)) {
            Log.d("LocalVPNService", "python core not up, restarting it");
            service.restartPython();
        }
    }
}
