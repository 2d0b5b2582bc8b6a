/*
 * Shows an ad landing page in a WebView with an optional countdown, and reports numbered events
 * (load complete, external link, countdown end, early or normal close, load failure, keyword hit)
 * through sendEventToJs as they happen. onCreate reads the intent extras, sets up the WebView
 * callbacks, loads the URL and starts the countdown. The WebView callbacks drive the loading
 * indicators and the load events, and once the page is visible they start a periodic keyword poll.
 * Every path that ends the page goes through finishWithResult, which returns in a result intent
 * any events MainActivity could not take. All callbacks and scheduled runnables share the
 * main-thread handler and the instance flags.
 */
package com.talreria.open.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renrarix.vpn.R;
import com.talreria.open.util.WebViewDisguise;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import unnamed.BrowserUtils;

public class AdActivity extends AppCompatActivity {

    /**
     * Main-looper handler shared by the countdown and keyword polls; onDestroy clears everything
     * queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    public static final String TAG = "AdActivity";
    private WebView webView;
    private TextView tvTitle;


    private String timeText;
    /**
     * Set only when the countdown reaches zero; closeAd uses it to choose between event 4 and
     * event 5.
     */
    private boolean adFinished = false;
    private boolean countdownPaused = false;
    private boolean pageLoaded = false;
    private String tag;

    /**
     * Stays empty, with kwScan false, unless initKeywordScan accepts the keywords extra.
     */
    private String[] keywords = new String[0];
    private boolean kwScan = false;
    public boolean kwHit = false;
    private Runnable kwRunnable;
    private static final long KW_INTERVAL_MS = 1500;
    /**
     * Guards finishWithResult, so a close after a load failure, or a double tap, sets the result
     * only once.
     */
    private boolean resultDelivered = false;
    /**
     * Entries are "type;millis" strings; being a HashSet, it drops exact duplicates and keeps no
     * order.
     */
    private final Set<String> mPendingEvents = new HashSet<>();

    private ProgressBar loadProgress;
    private View loadingBox;

    // ===== 事件 type 常量 =====
    public static final int TYPE_LOAD_COMPLETE = 1;       // 落地页加载完成
    public static final int TYPE_CLICK_EXTERNAL_LINK = 2; // 点击外链（触发下载）
    public static final int TYPE_COUNTDOWN_END = 3;        // 倒计时正常走完
    public static final int TYPE_CLOSE_AD_PREMATURE = 4;   // 倒计时未走完就关闭
    public static final int TYPE_CLOSE_AD_NORMAL = 5;      // 倒计时已走完或无倒计时时关闭
    public static final int TYPE_LOAD_FAILED = 6;          // 落地页加载失败
    public static final int TYPE_KEYWORD_HIT = 7;          // 关键字命中

    public static final int AD_REQUEST_CODE = 31;

    private int time;
    private int remainingTime;

    private Runnable countdownRunnable;

    private String endText;

    // ===== 生命周期 =====

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad);

        // 获取参数
        String url = getIntent().getStringExtra("url");
        // A missing or non-positive time means no countdown, and any close then reports event 5.
        time = getIntent().getIntExtra("time", 0);
        timeText = getIntent().getStringExtra("timeText");
        endText = getIntent().getStringExtra("endText");
        tag = getIntent().getStringExtra("tag");
        // Normalised to "" so the startsWith and isEmpty checks later need no null test.
        if (tag == null) tag = "";
        // 关键字扫描（仅 s2: 入口且有 keywords 才启用）
        initKeywordScan(getIntent().getStringExtra("keywords"));

        // WebView 配置
        webView = findViewById(R.id.webView);
        // Callbacks are installed before loadUrl so that the first page's start, progress and
        // finish are all seen.
        configureWebView();

        // 加载页面
        webView.loadUrl(url);

        // 按钮绑定
        findViewById(R.id.btnExit).setOnClickListener(v -> closeAd());
        findViewById(R.id.btnWebBack).setOnClickListener(v -> {if (webView.canGoBack()) {webView.goBack();}});
        findViewById(R.id.btnRefresh).setOnClickListener(v -> webView.reload());
        findViewById(R.id.btnCloseAd).setOnClickListener(v -> closeAd());

        loadProgress = findViewById(R.id.loadProgress);
        // The WebView callbacks null-check these two fields because they are assigned only after
        // loading has begun.
        loadingBox = findViewById(R.id.loadingBox);

        // 头部文字
        tvTitle = findViewById(R.id.tvTitle);

        // tag 为空时使用精简样式
        applyConnectStyle();

        // 倒计时启动
        if (time > 0) {
            // Example: time=3 shows the text with 3, 2 and 1 one second apart, then endText and
            // event 3 about three seconds in.
            startCountdown(time, timeText, endText);
        }
    }

    /**
     * tag 为空时：显示右上角关闭按钮，倒计时改用 bg_countdown 背景并加内边距。
     * tag 非空时不做任何改动。
     */
    private void applyConnectStyle() {
        if (!tag.isEmpty()) return;

        // 右上 × 按钮
        View btnCloseTop = findViewById(R.id.btnCloseTop);
        btnCloseTop.setVisibility(View.VISIBLE);
        btnCloseTop.setOnClickListener(v -> closeAd());

        // 倒计时气泡：切换背景
        TextView tvCountdown = findViewById(R.id.tvCountdown);
        tvCountdown.setBackgroundResource(R.drawable.bg_countdown);
        // 5dp 内边距
        int pad5 = (int) (5 * getResources().getDisplayMetrics().density);
        // The padding is converted from dp, so density 2.0 gives 10 px on each side.
        tvCountdown.setPadding(pad5, pad5, pad5, pad5);
    }

    // ===== 事件通知 =====

    /** 派发事件给 MainActivity；未能送达时记入待交付列表，随结果一起带回 */
    public final void sendEventToJs(int type) {
        // The event time is wall-clock milliseconds at dispatch, so a queued event keeps the
        // moment it happened, not the moment the result is read.
        String typeStr = String.valueOf(type);
        String timeStr = String.valueOf(System.currentTimeMillis());
        // A false return from deliverAdEvent is the only case that queues the event for the result
        // intent.
        boolean ok = MainActivity.deliverAdEvent(typeStr, timeStr, tag);
        if (!ok) {
            // 未送达，记入待交付列表
            mPendingEvents.add(typeStr + ";" + timeStr);
        }
    }

    /** 交付结果（待交付事件与 tag）并结束页面。同一实例只交付一次 */
    private void finishWithResult() {
        if (resultDelivered) return;
        resultDelivered = true;
        Intent result = new Intent();
        // Example: undelivered events 4 and 1 give a string such as "4;2000,1;1000"; the order is
        // whatever the HashSet yields, and an empty set gives "".
        result.putExtra("type", TextUtils.join(",", new ArrayList<>(mPendingEvents)));
        result.putExtra("tag", tag);
        setResult(RESULT_OK, result);
        // setResult comes before finish so the caller receives this intent instead of a cancelled
        // result.
        finish();
    }

    // ===== 关闭广告 / 系统返回键 =====

    private void closeAd() {
        // Only a configured countdown that has not reached zero counts as premature; onResume
        // restarts a paused countdown, so adFinished stays false until the full time has run
        // again.
        if (time > 0 && !adFinished) {
            // 倒计时未走完 → 上报 4
            sendEventToJs(TYPE_CLOSE_AD_PREMATURE);
        } else {
            // 倒计时已走完，或本就无倒计时 → 上报 5
            sendEventToJs(TYPE_CLOSE_AD_NORMAL);
        }
        finishWithResult();
    }

    @Override
    public void onBackPressed() {
        // WebView 可后退时先后退，否则关闭广告
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // With no WebView history left, the back key acts like the close buttons.
        closeAd();
    }

    // ===== WebView 配置 =====

    private void configureWebView() {
        WebViewDisguise.apply(webView);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (loadProgress != null) {
                    loadProgress.setProgress(newProgress);
                    // Progress of 100 hides the top bar and anything lower shows it, so a reload
                    // brings it back.
                    loadProgress.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
                // 进度达到 80 时隐藏中心加载框
                if (newProgress >= 80) {
                    // Hiding at 80 lets the page show through before loading ends; this also
                    // triggers the keyword poll, which startKeywordScan keeps from starting twice.
                    hideCenterLoading();
                }
            }

            // 用页面标题替换头部文字（忽略以 http:// 或 https:// 开头的标题）
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // URL-like titles are skipped, so the header keeps its previous text while a page
                // has no real title.
                if (tvTitle != null && !TextUtils.isEmpty(title) && !title.startsWith("http://") && !title.startsWith("https://")) {
                    tvTitle.setText(title);
                }
            }
        });

        // Downloads are never handled inside the WebView; the URL goes to BrowserUtils.open and
        // counts as event 2.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            // 下载交给外部处理
            BrowserUtils.open(this, url);
            // 视为点击外链 → 上报 2
            sendEventToJs(TYPE_CLICK_EXTERNAL_LINK);
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                // http, https and scheme-less URLs stay in the WebView; any other scheme, e.g.
                // tel:, is offered to other apps through ACTION_VIEW and never loaded here.
                if (scheme == null || "http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    // A scheme that no installed app handles is only logged; returning true still
                    // stops the WebView from trying to load it.
                    Log.w(TAG, "无法处理的 scheme: " + uri, e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each new navigation, including redirects and reloads, resets the indicators to
                // visible with zero progress.
                showLoading(true);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // The first paint of the new page is enough to drop the centre box and start the
                // keyword poll, even if progress is still below 80.
                hideCenterLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished can fire for each navigation, so event 1 may be sent more than
                // once per ad; pageLoaded only has to turn true once to suppress later load
                // failures.
                pageLoaded = true;
                // 落地页加载完成 → 上报 1
                sendEventToJs(TYPE_LOAD_COMPLETE);
                showLoading(false);
            }

            // 仅处理主框架的加载错误，子资源错误忽略
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request == null || !request.isForMainFrame()) return;
                // Once any page has finished, or a result has already been sent, a main-frame
                // error is left to the WebView instead of closing the ad.
                if (pageLoaded || resultDelivered) return;
                showLoading(false);
                // 落地页加载失败 → 上报 6
                sendEventToJs(TYPE_LOAD_FAILED);
                // A failed first load ends the ad at once, carrying event 6 in the result if
                // MainActivity could not take it.
                finishWithResult();
            }

            // 证书错误时拒绝加载
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate problem cancels the request; no SSL error is ever allowed to
                // proceed.
                handler.cancel();
            }
        });
    }

    private void showLoading(boolean visible) {
        if (loadingBox != null) loadingBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (loadProgress != null) {
            if (visible) {
                // Resetting to 0 stops the bar from showing the previous page's final progress
                // when a new load starts.
                loadProgress.setProgress(0);
                loadProgress.setVisibility(View.VISIBLE);
            } else {
                loadProgress.setVisibility(View.GONE);
            }
        }
    }

    /** 只隐藏中心加载框（顶部进度条不动），并启动关键字扫描 */
    private void hideCenterLoading() {
        // Only the centre box is touched here; the top progress bar stays under
        // onProgressChanged's control.
        if (loadingBox != null && loadingBox.getVisibility() != View.GONE) {
            loadingBox.setVisibility(View.GONE);
        }
        // 落地页可见后开始关键字扫描
        startKeywordScan();
    }

    // ===== 关键字扫描（s2: 专用） =====

    /** 解析 keywords（以 ; 分隔），仅 s2: 入口且 keywords 非空时启用扫描 */
    private void initKeywordScan(String raw) {
        // Empty input, or a tag without the "s2:" prefix, leaves scanning off.
        if (raw == null || raw.trim().isEmpty()) return;
        if (!tag.startsWith("s2:")) return;
        ArrayList<String> list = new ArrayList<>();
        // Example: raw "a; b;;c " yields the keywords a, b and c; blank pieces are dropped, and
        // input of separators only, such as ";;", leaves scanning off.
        for (String p : raw.split(";")) {
            String kw = p.trim();
            if (!kw.isEmpty()) list.add(kw);
        }
        if (list.isEmpty()) return;
        keywords = list.toArray(new String[0]);
        kwScan = true;
    }

    /** 延迟启动轮询，每隔 KW_INTERVAL_MS 扫描一次页面文本，直到命中 */
    private void startKeywordScan() {
        // Returns early if scanning is off, a keyword has already hit, or a poll is already
        // scheduled; stopKeywordScan clears kwRunnable, but kwHit then keeps a new poll from
        // starting.
        if (!kwScan || kwHit || kwRunnable != null) return;
        kwRunnable = new Runnable() {
            @Override
            public void run() {
                if (kwHit || webView == null) return;
                // The script's result arrives asynchronously on the main thread, so the reschedule
                // below usually runs before the answer; on a hit, stopKeywordScan removes that
                // already queued poll.
                webView.evaluateJavascript(buildKeywordJs(), raw -> {
                    if (kwHit) return;
                    // 结果为 JSON 编码的字符串，空串为 ""
                    if (raw == null || raw.equals("") || raw.equals("\"\"") || raw.equals("null")) return;
                    // 命中
                    kwHit = true;
                    // kwHit is set before reporting, so a late callback from an earlier poll
                    // returns at the check above and event 7 is sent at most once.
                    sendEventToJs(TYPE_KEYWORD_HIT);
                    stopKeywordScan();
                });
                if (!kwHit) {
                    handler.postDelayed(this, KW_INTERVAL_MS);
                }
            }
        };
        // The first scan runs 1.5 s after the page becomes visible, then every 1.5 s until a hit
        // or onDestroy.
        handler.postDelayed(kwRunnable, KW_INTERVAL_MS);
    }

    public final void stopKeywordScan() {
        if (kwRunnable != null) {
            handler.removeCallbacks(kwRunnable);
            kwRunnable = null;
        }
    }

    private String buildKeywordJs() {
        // 同时搜索主文档 body 与同源 iframe 的文本，返回首个命中的关键字，未命中返回空串
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < keywords.length; i++) {
            if (i > 0) sb.append(',');
            // JSONObject.quote turns each keyword into an escaped, double-quoted string literal
            // that is also valid JavaScript, so quotes or backslashes in keywords cannot break the
            // script.
            sb.append(JSONObject.quote(keywords[i]));
        }
        StringBuilder js = new StringBuilder();
        js.append("(function(){");
        js.append("try{");
        js.append("var ks=[").append(sb).append("];");
        js.append("var t=(document.body&&document.body.innerText)||'';");
        js.append("var fs=document.getElementsByTagName('iframe');");
        // Reading contentDocument of a cross-origin frame throws or yields null; the inner try
        // skips such frames, so only same-origin text is searched.
        js.append("for(var j=0;j<fs.length;j++){try{");
        js.append("  var d=fs[j].contentDocument;");
        js.append("  if(d&&d.body){t+='\\n'+d.body.innerText;}");
        js.append("}catch(e){}}");
        // The match is a case-sensitive substring search in keyword order, so the first keyword in
        // the list that appears is returned even if a later keyword occurs earlier in the text.
        js.append("for(var i=0;i<ks.length;i++){if(t.indexOf(ks[i])>=0){return ks[i];}}");
        js.append("return '';");
        // Any error in the script returns '' and therefore counts as no hit.
        js.append("}catch(e){return '';}})()");
        return js.toString();
    }

    @Override
    public void onDestroy() {
        stopKeywordScan();
        // This also drops any pending countdown tick, so no event is sent after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ===== 倒计时逻辑 =====

    private void startCountdown(int seconds, String baseText, String endText) {
        // Each start, including a restart from onResume, counts down from the full seconds value
        // it is given.
        remainingTime = seconds;

        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                if (remainingTime > 0) {
                    // Every "${x}" in baseText is replaced by the remaining seconds before the
                    // decrement, so the text shows n down to 1 and never 0.
                    String msg = baseText.replace("${x}", String.valueOf(remainingTime));
                    updateCountdownUI(msg);
                    remainingTime--;
                    handler.postDelayed(this, 1000);
                } else {
                    // 倒计时结束，允许关闭广告
                    adFinished = true;
                    // The zero branch posts nothing further, so each countdown run reports event 3
                    // once and then stops.
                    updateCountdownUI(endText);
                    // 倒计时正常走完 → 上报 3
                    sendEventToJs(TYPE_COUNTDOWN_END);
                }
            }
        };
        handler.post(countdownRunnable);
    }

    private void updateCountdownUI(String text) {
        TextView tv = findViewById(R.id.tvCountdown);
        tv.setText(text);
        tv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only a running countdown is paused; a finished countdown, or none at all, leaves
        // onResume with nothing to do.
        if (time > 0 && !adFinished && countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable); // 暂停倒计时，onResume 时再启（重置为初始 time 秒）
            countdownPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countdownPaused) {
            countdownPaused = false;
            // Example: with time=5, leaving the app with 2 s left restarts the count at 5 on
            // return, and a close reports 4 until five uninterrupted seconds have passed.
            startCountdown(time, timeText, endText); // 从头重新计时
        }
    }
}
