package unnamed;

import java.io.File;
import java.io.FileFilter;

/** Picks the log folders under filesDir: the directories VpnFileLogger writes, named "*_logs". */
public final class LogDirFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && file.getName().endsWith("_logs");
    }
}
