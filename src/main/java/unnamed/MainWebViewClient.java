/*
 * Keeps navigation to file: URLs inside the WebView and hands every other URL to an outside
 * activity through ACTION_VIEW.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrarix.vpn.ui.MainActivity;

/** The older main page stays in the WebView; links to the web open in the browser. */
public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if ("file".equals(uri.getScheme())) {
            // Returning false lets the WebView load the local page itself.
            return false;
        }
        try {
            // If no activity can handle the URI, the exception is swallowed. true is still
            // returned, so the WebView never loads that link.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
        }
        return true;
    }
}
