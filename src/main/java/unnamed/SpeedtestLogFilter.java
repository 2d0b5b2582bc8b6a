/*
 * Filename filter that accepts only names starting with speedtest_ and ending in .log, whatever
 * the directory.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class SpeedtestLogFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith("speedtest_") && name.endsWith(".log");
    }
}
