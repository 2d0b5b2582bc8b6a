/*
 * Tells the page's script about app events by loading javascript: URLs into the activity's
 * WebView, and does nothing once the WebView is gone.
 */
package unnamed;

import com.renrarix.vpn.ui.MainActivity;

/**
 * Calls the older main page's JS on the main thread: kind 0 py_started(), 1 py_start_err(),
 * 2 onAppEvent(event).
 */
public final class EventTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final String event;

    public EventTask(MainActivity activity, int kind, String event) {
        this.activity = activity;
        this.kind = kind;
        this.event = event;
    }

    @Override
    public void run() {
        if (activity.webView == null) {
            return;
        }
        switch (kind) {
            case 0:
                activity.webView.loadUrl("javascript:try{py_started()}catch(error){}");
                break;
            case 1:
                activity.webView.loadUrl("javascript:try{py_start_err()}catch(error){}");
                break;
            case 2:
                // event is placed between double quotes as it stands, so it must not hold a quote
                // or backslash; the try/catch keeps a missing JS function from raising an error.
                activity.webView.loadUrl("javascript:try{onAppEvent(\"" + event + "\")}catch(error){}");
                break;
        }
    }
}
