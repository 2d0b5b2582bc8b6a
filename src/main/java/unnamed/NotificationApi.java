package unnamed;

import com.renrarix.vpn.service.LocalVPNService;
import com.talreria.open.util.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The older version's calls to its servers: the page URL, event reports (handed on to the
 * program's stats) and the day's notification, which the older core answers on its control port.
 */
public final class NotificationApi {
    /** The page dir/index.html as the WebView loads it, with the app's parameters. */
    public static String toUrl(String dir) {
        return HttpUtils.generateUrl(new File(dir, "index.html").getAbsolutePath());
    }

    /** code is the older version's event number; the program's stats number events by key. */
    public static void report(String key, int code, String desc) {
        HttpUtils.stat(key, desc);
    }

    /** The answer's body; any failure throws, so the caller's loop backs off. */
    public static String fetch() throws IOException {
        URL url = new URL("http://127.0.0.1:" + LocalVPNService.getXxnetPort() + "/api/app/notification");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
