/*
 * Keeps http and https links inside the ad WebView and hands any other scheme to the system as a
 * view intent. After each load it turns the keyword list into a JavaScript array and asks the page
 * whether its text holds any of them.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrarix.vpn.ui.AdActivity;

import org.json.JSONObject;

/**
 * The older ad page's loading: shows the progress bar while a page loads and records the events
 * the main page is told of (1 loaded, 2 left for another app, 7 a keyword found in the page text;
 * keywords are separated by ';').
 */
public final class AdWebViewClient extends WebViewClient {
    public final AdActivity activity;
    public final String keywords;

    public AdWebViewClient(AdActivity activity, String keywords) {
        this.activity = activity;
        this.keywords = keywords;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // Returning false lets the WebView load web links itself; other schemes, such as a market:
        // link, go to an outside app.
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            // Event 2 is recorded only when startActivity succeeded. If no app handles the link,
            // the exception is swallowed, and returning true still keeps the WebView from loading
            // it.
            activity.recordEvent(2);
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        activity.recordEvent(1);
        if (TextUtils.isEmpty(keywords)) {
            return;
        }
        StringBuilder list = new StringBuilder();
        for (String keyword : keywords.split(";")) {
            if (!keyword.trim().isEmpty()) {
                // JSONObject.quote turns each trimmed keyword into a quoted string literal, and
                // blank entries are dropped; for example "a; ;b" becomes "a","b".
                list.append(list.length() > 0 ? "," : "").append(JSONObject.quote(keyword.trim()));
            }
        }
        view.evaluateJavascript("(function(){var t=(document.body&&document.body.innerText)||'';var ks=["
                + list + "];for(var i=0;i<ks.length;i++){if(t.indexOf(ks[i])>=0)return 1;}return 0;})()",
                value -> {
                    // evaluateJavascript hands back the script's result as JSON text, so a match
                    // arrives as the string "1".
                    if ("1".equals(value)) {
                        activity.recordEvent(7);
                    }
                });
    }
}
