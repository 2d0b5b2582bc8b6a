/*
 * Reads /proc for the current process after an optional sleep and writes one info line labelled
 * with tag. Any Throwable is caught and logged as a warning, so nothing propagates to the thread
 * running the task.
 */
package unnamed;

import com.talreria.open.service.LocalVPNService;
import com.talreria.open.util.VpnFileLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * One snapshot of the :vpn process written to the service log (LocalVPNService.dumpProcessSnapshot),
 * delayMs after it is started: pid, open descriptors, resident memory, the thread summary and the
 * service state.
 */
public final class ProcessSnapshotTask implements Runnable {
    public final LocalVPNService service;
    public final long delayMs;
    public final VpnFileLogger logger;
    public final String tag;

    public ProcessSnapshotTask(LocalVPNService service, long delayMs, VpnFileLogger logger, String tag) {
        this.service = service;
        this.delayMs = delayMs;
        this.logger = logger;
        this.tag = tag;
    }

    @Override
    public void run() {
        try {
            // A zero or negative delay takes the snapshot at once.
            if (delayMs > 0L) {
                Thread.sleep(delayMs);
            }
            // Each entry in /proc/self/fd is one open descriptor. list() returns null if the
            // directory can't be read, which is logged as fds=-1.
            String[] fds = new File("/proc/self/fd").list();
            String rss = null;
            // Only the VmRSS line is wanted; for example, "VmRSS:   52340 kB" gives "52340 kB". A
            // read failure or a missing line leaves rss null, printed as rss=null, and the
            // snapshot still goes on.
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("VmRSS:")) {
                        rss = line.substring(6).trim();
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
            logger.i("LocalVPNService", "processSnapshot[" + tag + "]: pid=" + android.os.Process.myPid()
                    + " fds=" + (fds == null ? -1 : fds.length) + " rss=" + rss + " "
                    + LocalVPNService.threadDiagnostics() + ", " + service.serviceStateDump());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the running thread still sees the interrupt. No
            // snapshot is logged in this case.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            logger.w("LocalVPNService", "processSnapshot[" + tag + "] failed", t);
        }
    }
}
