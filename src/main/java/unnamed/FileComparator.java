/*
 * Orders Files through VpnFileLogger.compareLogFiles; any argument that isn't a File throws
 * ClassCastException.
 */
package unnamed;

import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.util.Comparator;

public final class FileComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return VpnFileLogger.compareLogFiles((File) first, (File) second);
    }
}
