/*
 * Shows a web page passed in through intent extras in a WebView, with an optional countdown.
 * onCreate reads the url, time, timeText, endText and keywords extras, sets up the WebView and
 * hands the keywords to its client, and wires the close button. When time is positive it seeds
 * remaining and posts a countdown task on the main-thread handler. onDestroy clears that handler,
 * so no pending countdown step runs after the activity is gone.
 */
package com.renrarix.vpn.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.renrarix.vpn.R;

import java.util.HashSet;

import unnamed.AdWebViewClient;
import unnamed.BaseActivity;
import unnamed.CountdownTask;
import unnamed.NavClickListener;

public class AdActivity extends BaseActivity {

	public static final int initialCode = 0;

	public WebView webView;

	public String timeText;

	public String endText;

	public int time;
	public int remaining;

	public ProgressBar progressBar;

	public final Handler handler = new Handler(Looper.getMainLooper());

	public boolean closed = false;

	/**
	 * Entries are code;millis strings, for example 5;1000. Because this is a set, identical
	 * entries collapse into one.
	 */
	public final HashSet<String> clickLog = new HashSet<>();

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		String url = getIntent().getStringExtra("url");
		time = getIntent().getIntExtra("time", 0);
		timeText = getIntent().getStringExtra("timeText");
		endText = getIntent().getStringExtra("endText");
		String keywords = getIntent().getStringExtra("keywords");
		webView = findViewById(R.id.ad_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// replace removes every "wv" substring, not just the first, before the result is set as
		// the user agent the page sees.
		String userAgent = webSettings.getUserAgentString().replace("wv", "");
		webSettings.setUserAgentString(userAgent);
		webView.setWebViewClient(new AdWebViewClient(this, keywords));
		webView.loadUrl(url);
		findViewById(R.id.ad_close).setOnClickListener(new NavClickListener(0, this));
		progressBar = findViewById(R.id.pb);
		// A missing time extra defaults to 0, so no countdown is posted and remaining stays 0.
		if (time > 0) {
			remaining = time;
			handler.post(new CountdownTask(this, timeText, endText));
		}
	}

	/**
	 * Left empty so the back key does nothing on this screen.
	 */
	@Override
	public final void onBackPressed() {
		
	}

	@Override
	public final void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// Records an event code together with the current timestamp.
	public final void recordEvent(int code) {
		clickLog.add(code + ";" + System.currentTimeMillis());
	}

}
