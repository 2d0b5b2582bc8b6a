/*
 * Carries one JsBridge.request call. run() executes on a worker: it parses the config JSON,
 * performs the request through RequestHandler, then posts a QuotaSyncTask of kind 2 to the main
 * handler with the callback name, request id and response. invokeJsCallback then calls the named
 * page function if it exists.
 */
package com.talreria.open.ui;

import android.os.Handler;
import android.util.Log;

import com.talreria.open.http.RequestHandler;
import com.talreria.open.util.GsonUtils;

import org.json.JSONObject;

import unnamed.MainApplication;
import unnamed.QuotaSyncTask;

public final class RequestTask implements Runnable {
    public final MainActivity activity;
    public final String mRequestUrl;
    public final String mRequestBody;
    public final String mRequestMethod;
    public final String mRequestConfig;
    public final String mRequestId;
    public final String mCallFunc;

    public RequestTask(MainActivity activity, String url, String params, String method, String config, String requestId, String callback) {
        this.activity = activity;
        this.mRequestUrl = url;
        this.mRequestBody = params;
        this.mRequestMethod = method;
        this.mRequestConfig = config;
        this.mRequestId = requestId;
        this.mCallFunc = callback;
    }

    /** Calls the page's window[callbackName](requestId, response) (run on the main thread by QuotaSyncTask kind 2). */
    public static void invokeJsCallback(RequestTask task, String callbackName, String requestId, String response) {
        MainActivity activity = task.activity;
        // The response is escaped as a JSON string with JSONObject.quote, while the callback name
        // and request id are placed inside single quotes as they are.
        String script = "(()=>{const cb=window['" + callbackName + "'];if(cb){cb('" + requestId + "', "
                + JSONObject.quote(response) + ");}})();";
        if (activity.mWebView != null) {
            activity.mWebView.evaluateJavascript(script, null);
        }
    }

    @Override
    public void run() {
        RequestHandler requestHandler = RequestHandler.getInstance();
        // Blocking network work happens here, off the UI thread. Gson returns null for a null
        // config string.
        RequestHandler.Config config = GsonUtils.getInstance().fromJson(mRequestConfig, RequestHandler.Config.class);
        String response = requestHandler.request(mRequestUrl, mRequestBody, mRequestMethod, config);
        Log.d("VpkApp", "response: " + response);
        activity.fileLogger.d("VpkApp", "JsBridge.request: 完成, requestId=" + this.mRequestId + ", responseSize=" + (response == null ? 0 : response.length()));

        // 回调 JS
        Handler handler = MainApplication.instance.mainHandler;
        // Posts back to the main handler because the WebView must be touched on the UI thread.
        handler.post(new QuotaSyncTask(this, mCallFunc, mRequestId, response, 2));
    }
}
