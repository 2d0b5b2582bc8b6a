package unnamed;

import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.util.Comparator;

/**
 * Raw comparator. Anything that is not a File throws ClassCastException.
 */
public final class FileComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return VpnFileLogger.compareLogFiles((File) obj, (File) obj2);
    }
}
