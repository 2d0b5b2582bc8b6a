/*
 * Checks where VpnFileLogger puts its lines, the format it writes them in, and how opening a file
 * rotates the day-named files of one channel under the app's files directory. Each test calls
 * shutdown() before reading, relying on it to flush every queued line to disk. Expected names are
 * built from today's date in the same form the logger uses.
 */
package com.talreria.open.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnFileLoggerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The eight-digit year-month-day part that appears in the log file names below.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());

    /** Lines reach today's file of the channel's folder by the time shutdown returns. */
    @Test
    public void linesAreInTodaysFileAfterShutdown() throws Exception {
        // The second argument is the folder and the third the file prefix, giving
        // splash_logs/splash_<day>.log.
        VpnFileLogger logger = VpnFileLogger.getInstance(context, "splash_logs", "splash_");
        logger.i("Splash", "started");
        logger.e("Splash", "failed", new IllegalStateException("boom"));
        logger.shutdown();
        File file = new File(context.getFilesDir(), "splash_logs/splash_" + today + ".log");
        String text = FileUtils.readToString(file.getAbsolutePath());
        // A line is written as " L/Tag: message" plus a newline. An error line is followed by the
        // throwable's toString.
        assertTrue(text, text.contains(" I/Splash: started\n"));
        assertTrue(text, text.contains(" E/Splash: failed\njava.lang.IllegalStateException: boom"));
    }

    /**
     * Opening a file deletes the channel's files past the keeping time and the oldest beyond the
     * maximum count, leaves other files alone, and goes past a full file to the next index.
     */
    @Test
    public void openingAFileRotatesTheChannelsFiles() throws Exception {
        VpnFileLogger logger = VpnFileLogger.getVpnInstance(context);
        File dir = logger.getLogDir();
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // Both files are a minute past the keeping time, but only the one with the vpn_ prefix is
        // expected to be deleted.
        File expired = touch(dir, "vpn_old.log", now - VpnFileLogger.KEEP_MILLIS - 60_000);
        File foreign = touch(dir, "other_old.log", now - VpnFileLogger.KEEP_MILLIS - 60_000);
        // Creates MAX_FILES files modified one minute apart, with vpn_keep0 the oldest. Once the
        // expired file goes and the new _1 file is added, the channel holds MAX_FILES + 2 files,
        // so the two oldest, keep0 and keep1, must go to end at MAX_FILES.
        for (int i = 0; i < VpnFileLogger.MAX_FILES; i++) {
            touch(dir, "vpn_keep" + i + ".log", now - (VpnFileLogger.MAX_FILES - i) * 60_000L);
        }
        File full = new File(dir, "vpn_" + today + ".log");
        try (RandomAccessFile raf = new RandomAccessFile(full, "rw")) {
            // A length of exactly MAX_FILE_BYTES counts as full, so the logger writes to the next
            // index, _1.
            raf.setLength(VpnFileLogger.MAX_FILE_BYTES);
        }

        logger.i("VPN", "line");
        logger.shutdown();

        assertFalse(expired.exists());
        assertTrue(foreign.exists());
        assertFalse(new File(dir, "vpn_keep0.log").exists());
        assertFalse(new File(dir, "vpn_keep1.log").exists());
        assertTrue(new File(dir, "vpn_keep2.log").exists());
        assertTrue(full.exists());
        // The prefix filter leaves other_old.log out of the count.
        String[] names = dir.list((d, name) -> name.startsWith("vpn_"));
        assertEquals(Arrays.toString(names), VpnFileLogger.MAX_FILES, names.length);
        String next = FileUtils.readToString(new File(dir, "vpn_" + today + "_1.log").getAbsolutePath());
        assertTrue(next, next.endsWith(" I/VPN: line\n"));
    }

    private static File touch(File dir, String name, long time) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        // The rotation judges each file's age by this modification time.
        file.setLastModified(time);
        return file;
    }
}
