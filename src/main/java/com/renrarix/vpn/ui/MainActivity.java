/*
 * Hosts the main UI as a local web page loaded from the application's web directory, and exposes
 * native functions to it through a JavaScript object named nativeBridge. Through JsBridge methods
 * the page starts and stops the VPN, stores key-value data, opens links, saves images, shares text
 * and triggers updates. Follow-up work that reaches the UI is mostly posted to the application's
 * main handler. VPN consent and the ad page both report back through onActivityResult, told apart
 * by RC_VPN and RC_AD. The launching flag keeps at most one consent screen in flight, and
 * lifecycle changes are sent to the page as event strings.
 */
package com.renrarix.vpn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.renrarix.vpn.R;
import com.renrarix.vpn.service.LocalVPNService;
import com.talreria.open.util.ImageSaver;
import com.tencent.mmkv.MMKV;
import com.xuexiang.xupdate.entity.PromptEntity;
import com.xuexiang.xupdate.entity.UpdateError;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import unnamed.AdResultTask;
import unnamed.BaseActivity;
import unnamed.MainApplication;
import unnamed.DefaultUpdateChecker;
import unnamed.DownloadTask;
import unnamed.ErrorReporter;
import unnamed.EventTask;
import unnamed.InitTask;
import unnamed.MainWebViewClient;
import unnamed.NotificationApi;
import unnamed.PathUtils;
import unnamed.SaveResultTask;
import unnamed.StatManager;
import unnamed.StatusTask;
import unnamed.UpdateConfig;
import unnamed.UpdateHttpService;
import unnamed.UpdateLogger;
import unnamed.UpdateState;
import unnamed.UpdateUtils;
import unnamed.VpnController;
import unnamed.XUpdater;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseActivity {

	/**
	 * Request codes that tell the VPN consent result apart from the ad page result in
	 * onActivityResult.
	 */
	private static final int RC_VPN = 0xf;
	private static final int RC_AD = 0x1f;

	public static final int initialCode = 0;

	/**
	 * Runs the init task and package downloads off the UI thread. shutdownNow in onDestroy
	 * interrupts whatever is still running.
	 */
	public final ExecutorService executor = Executors.newCachedThreadPool();

	public WebView webView;
	/**
	 * Opened on every setData call and never closed here, so after the page's first write, any
	 * wait on it returns at once.
	 */
	public final ConditionVariable dataLoaded = new ConditionVariable();

	/**
	 * True while the system VPN consent screen is up, so repeated startVpn calls do not launch it
	 * twice. It is cleared on any activity result or when the launch fails.
	 */
	public final AtomicBoolean launching = new AtomicBoolean(false);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		webView = findViewById(R.id.web_engine);
		// The bridge is registered before loadUrl so the page's scripts can reach nativeBridge on
		// the load that follows.
		webView.addJavascriptInterface(new JsBridge(), "nativeBridge");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccessFromFileURLs(true);
		// Scripts in file pages may read other file URLs, but universal access from file URLs is
		// turned off.
		webSettings.setAllowUniversalAccessFromFileURLs(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webView.setWebViewClient(new MainWebViewClient(this));
		String path = MainApplication.instance.manager.webDir.getAbsolutePath();
		String url = NotificationApi.toUrl(path);
		webView.loadUrl(url);
		// Initialisation runs on the executor so onCreate returns without waiting for it.
		executor.execute(new InitTask(this, 0));
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared for every request code, so a returning ad page also unblocks a new VPN launch.
		launching.set(false);
		if (requestCode == RC_VPN) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// If starting in-process throws, the code falls back to a broadcast on the
					// package's .vpnService action with action 2. stopVpn uses the same fallback
					// with action 1.
					VpnController.instance.start();
				} catch (Throwable t) {
					t.printStackTrace();
					String action = MainApplication.instance.getPackageName() + ".vpnService";
					Intent intent = new Intent(action);
					intent.putExtra("action", 2);
					MainApplication.instance.sendBroadcast(intent);
				}
			} else {
				// Refused consent is reported to the page as LAUNCH_ERROR, and allow_policy is
				// reset to false.
				sendEvent("LAUNCH_ERROR");
				MainApplication.instance.manager.configStore.putBoolean("allow_policy", false);
			}
		}
		// data is read only after RESULT_OK. A type extra such as a;1,b;2 is split on commas and
		// each part on a semicolon, posting one AdResultTask for (a,1) and then one for (b,2).
		if (requestCode == RC_AD && resultCode == Activity.RESULT_OK) {
			String tag = data.getStringExtra("type");
			if (TextUtils.isEmpty(tag)) {
				return;
			}
			for (String s : tag.split(",")) {
				String[] arr = s.split(";");
				String key = arr[0];
				String value = arr[1];
				MainApplication.instance.mainHandler.post(new AdResultTask(this, key, value, 1));
			}
		}
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and forwarded to the page as a BACK event, so the page decides what
		// back does. Other keys take the default path.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendEvent("BACK");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// The page is replaced by about:blank before destroy. Nulling webView makes the guard
			// skip this block on a later call.
			webView.loadUrl("about:blank");
			webView.destroy();
			webView = null;
		}
		executor.shutdownNow();
	}

	@Override
	public final void onResume() {
		super.onResume();
		sendEvent("ACTIVE");
		// Every resume sends ACTIVE first, then posts a StatusTask carrying the current
		// LocalVPNService status.
		MainApplication.instance.mainHandler.post(new StatusTask(LocalVPNService.getStatus(), 0, this));
	}

	/**
	 * Goes through the main handler, so it can be called from bridge threads as well as the UI
	 * thread.
	 */
	public final void sendEvent(String event) {
		MainApplication.instance.mainHandler.post(new EventTask(this, 2, event));
	}

	/**
	 * Each method is called from page JavaScript on WebView's bridge thread, not the UI thread.
	 */
	public final class JsBridge {

		@JavascriptInterface
		public void loadFinished() {
			// getAndSet lets only the first call in the process through. The persisted
			// web_launch_success flag then limits the code-6 report to once for that store.
			if (!StatManager.loaded.getAndSet(true)) {
				MMKV store = StatManager.store;
				if (!store.getBoolean("web_launch_success", false)) {
					String key = "web_launch_success";
					String desc = "web载入成功";
					NotificationApi.report(key, 6, desc);
					Log.d("StatManager", desc);
					store.putBoolean(key, true);
				}
			}
		}

		@JavascriptInterface
		public void startVpn() {
			// prepare returns null when consent is already granted. In that case onActivityResult
			// is called directly with RESULT_OK, so the same start path runs without a consent
			// screen.
			Intent intent = VpnService.prepare(MainActivity.this);
			if (intent != null) {
				// Only the call that flips launching from false to true opens the consent screen.
				// Later calls return silently until a result or a failure clears the flag.
				if (!launching.getAndSet(true)) {
					try {
						startActivityForResult(intent, RC_VPN);
					} catch (Throwable t) {
						sendEvent("LAUNCH_ERROR");
						Toast.makeText(MainActivity.this, getString(R.string.request_vpn_permission), Toast.LENGTH_SHORT).show();
						// Reset here because no activity result will arrive after a failed launch.
						launching.set(false);
					}
				}
			} else {
				onActivityResult(RC_VPN, Activity.RESULT_OK, null);
			}
		}

		@JavascriptInterface
		public void stopVpn() {
			try {
				VpnController.instance.stop();
			} catch (Throwable t) {
				t.printStackTrace();
				String action = MainApplication.instance.getPackageName() + ".vpnService";
				Intent intent = new Intent(action);
				intent.putExtra("action", 1);
				MainApplication.instance.sendBroadcast(intent);
			}
		}

		@JavascriptInterface
		public void updateHost(String newHost) {
			// The host is stored even when empty. Empty counts as a failed speed test, reported
			// once under test_speed_fail with code 9; otherwise it is reported once under
			// test_speed_success with code 8. Each outcome has its own persisted flag.
			MainApplication.instance.manager.configStore.putString("host", newHost);
			MMKV store;
			String key;
			String desc;
			if (TextUtils.isEmpty(newHost)) {
				store = StatManager.store;
				key = "test_speed_fail";
				if (!store.getBoolean(key, false)) {
					desc = "web测速失败";
					NotificationApi.report(key, 9, desc);
					Log.d("StatManager", desc);
					store.putBoolean(key, true);
				}
			} else {
				store = StatManager.store;
				key = "test_speed_success";
				if (!store.getBoolean(key, false)) {
					desc = "web测速成功";
					NotificationApi.report(key, 8, desc);
					Log.d("StatManager", desc);
					store.putBoolean(key, true);
				}
			}
		}

		@JavascriptInterface
		public String getData(String key) {
			// A missing key yields an empty string rather than null.
			return MainApplication.instance.manager.webStore.getString(key, "");
		}

		@JavascriptInterface
		public boolean setData(String key, String value) {
			// dataLoaded is opened before the write, and the method always reports true.
			dataLoaded.open();
			MainApplication.instance.manager.webStore.putString(key, value);
			return true;
		}

		@JavascriptInterface
		public boolean delData(String key) {
			MainApplication.instance.manager.webStore.remove(key);
			return true;
		}

		@JavascriptInterface
		public void openUrlByDefaultBrowser(String url) {
			Context context = MainApplication.instance;
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			// NEW_TASK is needed because the application context starts the activity, not this
			// activity. Any failure, such as no handler for the URL, is swallowed.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (Throwable ignored) {
				
			}
		}

		@JavascriptInterface
		public void openUrlByInner(String url, int time, String timeText, String endText, String keywords) {
			Log.d("XX-Net", "openUrlByInner: " + url
					+ ", time: " + time
					+ ", timeText: " + timeText
					+ ", endText: " + endText
					+ ", keywords: " + keywords);
			Intent intent = new Intent();
			// Passes the countdown and keyword settings to AdActivity as extras. Its result
			// returns to onActivityResult under RC_AD.
			intent.setClass(MainActivity.this, AdActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("time", time);
			intent.putExtra("timeText", timeText);
			intent.putExtra("endText", endText);
			intent.putExtra("keywords", keywords);
			startActivityForResult(intent, RC_AD);
		}

		@JavascriptInterface
		public void imageSave(String base64Image) {
			Activity activity = MainActivity.this;
			try {
				// Only the PNG data-URL prefix is stripped, so data:image/png;base64,AAAA becomes
				// AAAA. Decoding errors land in the catch below and show the toast marked [0].
				String image = base64Image.replace("data:image/png;base64,", "");
				byte[] decode = Base64.decode(image, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
				// The current millisecond timestamp makes each file name distinct. A false return
				// shows the plain failure toast instead of posting SaveResultTask.
				boolean save = ImageSaver.saveImageToGallery(activity, bitmap,
						"renrarix_" + System.currentTimeMillis() + ".jpg");
				if (save) {
					MainApplication.instance.mainHandler.post(new SaveResultTask(7, this));
				} else {
					Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(activity, "保存失败[0]", Toast.LENGTH_SHORT).show();
			}
		}

		@JavascriptInterface
		public void shareAndroid(String content) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, content);
			intent.setType("text/plain");
			startActivity(intent);
		}

		@JavascriptInterface
		public int appIsInstalled(String pkg) {
			try {
				// Reports 1 or 0 rather than a boolean. An unknown package throws
				// NameNotFoundException, which maps to 0.
				PackageInfo packageInfo = getPackageManager().getPackageInfo(pkg, 0);
				return packageInfo != null ? 1 : 0;
			} catch (PackageManager.NameNotFoundException e) {
				return 0;
			}
		}

		@JavascriptInterface
		public int isRunning() {
			int appRunning = 0;
			ActivityManager activityManager = (ActivityManager)
					MainApplication.instance.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = activityManager
					.getRunningServices(Integer.MAX_VALUE);
			// Scans running services for LocalVPNService by class name. The method returns 1 only
			// if that service is found, VpnController reports active and the stored vpn_running
			// flag is true; any one missing gives 0.
			for (int i = 0; i < services.size(); i++) {
				if (services.get(i).service.getClassName().equals(LocalVPNService.class.getName())) {
					appRunning = 1;
					break;
				}
			}
			if (appRunning != 0
					&& VpnController.isActive()
					&& MainApplication.instance.manager.configStore.getBoolean("vpn_running", false)) {
				return 1;
			}
			return 0;
		}

		@JavascriptInterface
		public void quit() {
			// moveTaskToBack sends the task to the background without finishing the activity.
			MainActivity.this.moveTaskToBack(true);
		}

		@JavascriptInterface
		public void update(String param, int type) {
			MainActivity activity = MainActivity.this;
			// Type 1 parses param as JSON and downloads its url, checked against its md5, on the
			// executor. Type 2 passes param as the URL for the update HTTP service. Other types do
			// nothing, and errors are only printed.
			switch (type) {
				case 1: {
					try {
						JSONObject json = new JSONObject(param);
						String name = json.optString("url");
						String md5 = json.optString("md5");
						activity.executor.execute(new DownloadTask(activity, name, md5, null, 1));
					} catch (Throwable t) {
						t.printStackTrace();
					}
					break;
				}
				case 2: {
					try {
						handleAppUpdate(param);
					} catch (Throwable t) {
						t.printStackTrace();
					}
					break;
				}
			}
		}

	}

	/**
	 * Sets the updater's global options and an HTTP service built from url. It then builds an
	 * UpdateConfig with a fixed check endpoint and a themed prompt, and runs the check only on a
	 * connected network.
	 */
	private void handleAppUpdate(String url) {
		Log.d("XX-Net", "handleAppUpdate: " + url);
		XUpdater xUpdater = XUpdater.getInstance();
		// The literal is never empty, so this branch always turns on logging at level 0 with the
		// [XUpdate] tag.
		if (!TextUtils.isEmpty("[XUpdate]")) {
			UpdateLogger.enabled = true;
			UpdateLogger.level = 0;
			UpdateLogger.tag = "[XUpdate]";
		} else {
			UpdateLogger.enabled = false;
			UpdateLogger.level = 10;
			UpdateLogger.tag = "";
		}
		UpdateLogger.debug("设置全局是否使用的是Get请求:true");
		xUpdater.useGetRequest = true;
		UpdateLogger.debug("设置全局是否只在wifi下进行版本更新检查:false");
		xUpdater.wifiOnly = false;
		UpdateLogger.debug("设置全局是否是自动版本更新模式:false");
		xUpdater.autoUpdate = false;
		xUpdater.pathUtils = new PathUtils();
		UpdateState.inProgress = false;
		UpdateHttpService httpService = new UpdateHttpService(url);
		UpdateLogger.debug("设置全局更新网络请求服务:" + UpdateHttpService.class.getCanonicalName());
		xUpdater.httpService = httpService;
		UpdateError.init(xUpdater.context = MainApplication.instance);
		MainApplication application = MainApplication.instance;
		UpdateConfig.Builder builder = new UpdateConfig.Builder(application);
		// The check endpoint is fixed here whatever url is passed; url only reaches
		// UpdateHttpService.
		builder.url = "http://localhost:8085/api/app/update";
		builder.checker = new DefaultUpdateChecker();
		PromptEntity promptEntity = builder.promptEntity;
		promptEntity.setThemeColor(Color.parseColor("#44CBEE"));
		promptEntity.setButtonTextColor(Color.WHITE);
		promptEntity.setTopResId(R.drawable.bg_top);
		promptEntity.setWidthRatio(0.7F);
		promptEntity.setSupportBackgroundUpdate(true);
		if (application == null) {
			throw new NullPointerException("[UpdateManager.Builder] : context == null");
		}
		if (builder.httpService == null) {
			throw new NullPointerException("[UpdateManager.Builder] : updateHttpService == null");
		}
		// An empty cache directory falls back to UpdateUtils.defaultCacheDir.
		if (TextUtils.isEmpty(builder.cacheDir)) {
			builder.cacheDir = UpdateUtils.defaultCacheDir();
		}
		UpdateConfig config = new UpdateConfig(builder);
		UpdateLogger.debug("XUpdate.update()启动:" + config);
		// Only check for updates on a connected network (Wi-Fi when required).
		if (config.wifiOnly) {
			// With wifiOnly set, a connected mobile network still counts as unusable and reports
			// 2001. Without it any connected network is enough, and no connection reports 2002.
			boolean connected = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) XUpdater.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				connected = networkInfo != null && networkInfo.isConnected()
						&& networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
			}
			if (connected) {
				config.update();
			} else {
				ErrorReporter.report(2001);
			}
		} else {
			boolean connected = false;
			ConnectivityManager connectivityManager = (ConnectivityManager) XUpdater.getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				connected = networkInfo != null && networkInfo.isConnected();
			}
			if (connected) {
				config.update();
			} else {
				ErrorReporter.report(2002);
			}
		}
	}

}
