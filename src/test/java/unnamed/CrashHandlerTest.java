package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talreria.open.util.FileUtils;
import com.talreria.open.util.VpnFileLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CrashHandlerTest {

    /**
     * A crash on a thread leaves a file in the crash folder with the version line the crash upload
     * looks for in its first 12 lines, and the crash goes on to the handler installed before.
     */
    @Test
    public void crashOnAThreadLeavesAVersionedCrashFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = VpnFileLogger.getCrashInstance(app).getLogDir();
        FileUtils.deleteDir(dir);
        List<Throwable> handedOn = new ArrayList<>();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.setUncaughtExceptionHandler(new CrashHandler(app, (t, e) -> handedOn.add(e)));
        thread.start();
        thread.join();

        assertEquals("boom", handedOn.get(0).getMessage());
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        List<String> lines = Arrays.asList(FileUtils.readToString(files[0].getAbsolutePath()).split("\n"));
        assertTrue(lines.toString(), lines.subList(0, Math.min(12, lines.size())).contains("appVersion: 5.4.32 (50432)"));
        assertTrue(lines.toString(), lines.contains("java.lang.IllegalStateException: boom"));
    }
}
