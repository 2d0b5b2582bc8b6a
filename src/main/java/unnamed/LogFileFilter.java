/*
 * File-name filter whose selection is fixed at construction. Kind 0 uses the logger's old-log-file
 * test, and any other kind value uses its general log-file test, with the directory and name
 * passed through unchanged.
 */
package unnamed;

import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {
    public final int kind;
    public final VpnFileLogger logger;

    public LogFileFilter(VpnFileLogger vpnFileLogger, int kind) {
        this.kind = kind;
        this.logger = vpnFileLogger;
    }

    @Override
    public final boolean accept(File file, String name) {
        VpnFileLogger vpnFileLogger = this.logger;
        switch (kind) {
            case 0:
                return VpnFileLogger.filterOldLogFile(vpnFileLogger, file, name);
            default:
                return VpnFileLogger.filterLogFile(vpnFileLogger, file, name);
        }
    }
}
