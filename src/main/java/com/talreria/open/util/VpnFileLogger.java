/*
 * Keeps one file-backed logger per folder and prefix, shared process-wide through a synchronized
 * map. Each level method logs to Logcat first, then queues the line onto one daemon writer thread.
 * writeLogEntry, open and flush run only on that thread, so the writer state needs no lock. open
 * alone removes old files and picks the file index, and shutdown runs a last flush and close on
 * the same thread.
 */
package com.talreria.open.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import unnamed.FileComparator;
import unnamed.LogFileFilter;

/**
 * One log channel. Each line goes to Logcat and, on the channel's own writer thread, to
 * filesDir/&lt;dir&gt;/&lt;prefix&gt;&lt;yyyyMMdd&gt;[_n].log. A file is continued up to
 * {@link #MAX_FILE_BYTES}, then the next index is opened. Before a file is opened, files older
 * than {@link #KEEP_MILLIS} are deleted, and the oldest ones beyond {@link #MAX_FILES}.
 * Writes are buffered and flushed a second after the first unflushed line, and on shutdown.
 */
public final class VpnFileLogger {
    /**
     * 1 MiB. A file at or above this size is never appended to again.
     */
    public static final long MAX_FILE_BYTES = 1024 * 1024;
    /**
     * Three days in milliseconds (3*24*60*60*1000 = 259,200,000), compared against a file's
     * last-modified time.
     */
    public static final long KEEP_MILLIS = 3L * 24 * 60 * 60 * 1000;
    public static final int MAX_FILES = 10;
    private static final long FLUSH_DELAY_MS = 1000;

    /**
     * Keyed by absolute folder path plus "/" plus prefix, and guarded by locking on the map
     * itself, so concurrent getInstance calls get the same logger.
     */
    private static final Map<String, VpnFileLogger> instances = new HashMap<>();

    private final File logDir;
    private final String prefix;
    private final ScheduledExecutorService writer;
    // Touched on the writer thread only.
    private Writer out;
    private String outDay;
    private long outBytes;
    /**
     * True while a delayed flush is queued, so a burst of lines schedules only one flush.
     */
    private boolean flushScheduled;

    private VpnFileLogger(File logDir, String prefix) {
        this.logDir = logDir;
        this.prefix = prefix;
        // A daemon thread, so queued log work never keeps the process alive.
        this.writer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "log-" + prefix);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** One logger per folder under filesDir and file prefix. */
    public static VpnFileLogger getInstance(Context context, String dirName, String prefix) {
        File dir = new File(context.getFilesDir(), dirName);
        String key = dir.getAbsolutePath() + "/" + prefix;
        synchronized (instances) {
            VpnFileLogger logger = instances.get(key);
            if (logger == null) {
                logger = new VpnFileLogger(dir, prefix);
                instances.put(key, logger);
            }
            return logger;
        }
    }

    public static VpnFileLogger getVpnInstance(Context context) {
        return getInstance(context, "vpn_logs", "vpn_");
    }

    public static VpnFileLogger getProcessInstance(Context context) {
        return getInstance(context, "process_logs", "process_");
    }

    public static VpnFileLogger getNetworkInstance(Context context) {
        return getInstance(context, "network_logs", "network_");
    }

    public static VpnFileLogger getShellInstance(Context context) {
        return getInstance(context, "shell_logs", "shell_");
    }

    public static VpnFileLogger getActivityInstance(Context context) {
        return getInstance(context, "activity_logs", "main_activity_");
    }

    /** The folder CrashHandler writes its crash files into. */
    public static VpnFileLogger getCrashInstance(Context context) {
        return getInstance(context, "crash_logs", "crash_");
    }

    public File getLogDir() {
        return logDir;
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
        log("D", tag, message);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
        log("I", tag, message);
    }

    public void info(String tag, String message) {
        i(tag, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
        log("W", tag, message);
    }

    public void w(String tag, String message, Throwable t) {
        Log.w(tag, message, t);
        log("W", tag, message + "\n" + Log.getStackTraceString(t));
    }

    public void e(String tag, String message) {
        Log.e(tag, message);
        log("E", tag, message);
    }

    public void e(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
        log("E", tag, message + "\n" + Log.getStackTraceString(t));
    }

    private void log(String level, String tag, String message) {
        try {
            // If the executor refuses the task, the line is lost from the file; Logcat already has
            // it.
            writer.execute(() -> writeLogEntry(this, level, tag, message));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /** Flushes and closes the open file; a later line opens it again. Waits up to 500 ms. */
    public void shutdown() {
        try {
            // Runs on the writer thread so it cannot race a writeLogEntry that is using out. get
            // waits at most 500 ms, and on a timeout the task still runs later.
            writer.submit(() -> {
                flush(this);
                CloseUtils.close(out);
                // Clearing out makes the next line go through open, which appends to the day's
                // file.
                out = null;
            }).get(500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        }
    }

    /** Writer thread: appends one line, opening or rolling the file as needed. */
    public static void writeLogEntry(VpnFileLogger logger, String level, String tag, String message) {
        Date now = new Date();
        // The timestamp and pid are taken when the task runs on the writer thread, not when the
        // caller logged.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " "
                + android.os.Process.myPid() + " " + level + "/" + tag + ": " + message + "\n";
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        try {
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
            // Reopens on first use, after a failure or shutdown cleared out, when the day changes,
            // or once the file reached 1 MiB. The size is checked before writing, so a file can
            // end slightly above the limit.
            if (logger.out == null || !day.equals(logger.outDay) || logger.outBytes >= MAX_FILE_BYTES) {
                logger.open(day);
            }
            logger.out.write(line);
            logger.outBytes += bytes.length;
            if (!logger.flushScheduled) {
                logger.flushScheduled = true;
                // The flush is queued on the same single thread, so it runs after every line
                // queued before it.
                logger.writer.schedule(() -> flush(logger), FLUSH_DELAY_MS, TimeUnit.MILLISECONDS);
            }
        } catch (IOException e) {
            Log.w("VpnFileLogger", "write to " + logger.logDir + " failed", e);
            // After a write error, closing and clearing out makes the next line open a file again;
            // this line is lost.
            CloseUtils.close(logger.out);
            logger.out = null;
        }
    }

    private void open(String day) throws IOException {
        CloseUtils.close(out);
        out = null;
        FileUtils.mkdirs(logDir);
        File[] old = logDir.listFiles(new LogFileFilter(this, 0));
        if (old != null) {
            for (File file : old) {
                file.delete();
            }
        }
        File file;
        int index = 0;
        // Tries prefix+day.log, then _1, _2 and so on, until a file is under 1 MiB or missing (a
        // missing file has length 0). For example, with the day's base file full and _1 at 200 KB,
        // writing continues in _1.
        do {
            file = new File(logDir, prefix + day + (index == 0 ? "" : "_" + index) + ".log");
            index++;
        } while (file.length() >= MAX_FILE_BYTES);
        File[] files = logDir.listFiles(new LogFileFilter(this, 1));
        if (files != null && files.length >= MAX_FILES) {
            Arrays.sort(files, new FileComparator());
            // With 12 files and a target not yet on disk, excess is 12 - 10 + 1 = 3, so the first
            // three of the sorted list go. An existing target is already counted, so it adds
            // nothing.
            int excess = files.length - MAX_FILES + (file.exists() ? 0 : 1);
            for (int i = 0; i < excess; i++) {
                // The target is never deleted even if it sorts first; it then uses up one removal,
                // so one extra file stays.
                if (!files[i].equals(file)) {
                    files[i].delete();
                }
            }
        }
        // The file is opened for appending, so counting starts from its current size, and a
        // reopened file still rolls at 1 MiB.
        outBytes = file.length();
        outDay = day;
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
    }

    /** Writer thread: writes out what the buffer holds. */
    public static void flush(VpnFileLogger logger) {
        // Cleared before flushing, so any line written after this point schedules a fresh flush.
        logger.flushScheduled = false;
        if (logger.out != null) {
            try {
                logger.out.flush();
            } catch (IOException e) {
                Log.w("VpnFileLogger", "flush " + logger.logDir + " failed", e);
            }
        }
    }

    /** This channel's log files that are past the keeping time. */
    public static boolean filterOldLogFile(VpnFileLogger logger, File dir, String name) {
        // Age comes from last-modified time, so a file still being appended to counts as recent.
        return filterLogFile(logger, dir, name)
                && System.currentTimeMillis() - new File(dir, name).lastModified() > KEEP_MILLIS;
    }

    /** This channel's log files. */
    public static boolean filterLogFile(VpnFileLogger logger, File dir, String name) {
        return name.startsWith(logger.prefix) && name.endsWith(".log");
    }

    /** Oldest first. */
    public static int compareLogFiles(File a, File b) {
        int byTime = Long.compare(a.lastModified(), b.lastModified());
        // Equal times fall back to file name, so the order is fixed even when times match.
        return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
    }
}
