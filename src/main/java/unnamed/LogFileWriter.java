package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Appends lines to one log file (the speed test's), which the splash failure upload sends. */
public final class LogFileWriter {
    public final File logFile;

    public LogFileWriter(File logFile) {
        this.logFile = logFile;
    }

    public synchronized void write(String line) {
        File parent = logFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(logFile, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
