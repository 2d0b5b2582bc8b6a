package unnamed;

import java.io.File;

/** Where the app-update helper keeps the downloaded package (the external cache the FileProvider serves). */
public final class UpdateUtils {
    public static String defaultCacheDir() {
        File dir = MainApplication.instance.getExternalCacheDir();
        if (dir == null) {
            dir = MainApplication.instance.getCacheDir();
        }
        return new File(dir, "xupdate").getAbsolutePath();
    }
}
