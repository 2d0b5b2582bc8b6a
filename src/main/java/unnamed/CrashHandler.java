package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import com.talreria.open.util.FileUtils;
import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to its own file in the crash log folder, headed by the app
 * version line ("appVersion: 5.4.32 (50432)") that the crash upload task looks for in the first
 * 12 lines, then hands the exception on to the handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler next;

    public CrashHandler(Context context, Thread.UncaughtExceptionHandler next) {
        this.context = context;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Date now = new Date();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String text = "time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + "\n"
                    + "appVersion: " + info.versionName + " (" + info.versionCode + ")\n"
                    + "process: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : "") + " pid=" + android.os.Process.myPid() + "\n"
                    + "thread: " + thread.getName() + "\n"
                    + "device: " + Build.BRAND + " " + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT + "\n\n"
                    + Log.getStackTraceString(throwable);
            File dir = VpnFileLogger.getCrashInstance(context).getLogDir();
            String name = "crash_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now) + ".log";
            FileUtils.writeToFile(text.getBytes(StandardCharsets.UTF_8), new File(dir, name));
        } catch (Throwable e) {
            Log.e("CrashHandler", "write crash file failed", e);
        }
        if (next != null) {
            next.uncaughtException(thread, throwable);
        }
    }
}
