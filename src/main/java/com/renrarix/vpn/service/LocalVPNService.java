/*
 * Hosts the VPN as an Android VpnService and starts the local Python processes it relies on.
 * onCreate registers an app-private start/stop receiver, picks two free local ports, stores them
 * in MMKV and writes them into the launcher and smart_router config files, then restarts Python
 * and starts helper tasks. startVpn sets vpn_running, goes foreground, re-registers the
 * connectivity receiver and, unless a VpnThread already exists, builds a VpnConfig and starts one.
 * stopVpn undoes those steps and also runs on revoke and destroy. The broadcast receiver and the
 * IVpnControl binder both lead to these two methods.
 */
package com.renrarix.vpn.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.renrarix.network.VpnThread;
import com.renrarix.vpn.R;
import com.renrarix.vpn.ui.MainActivity;
import com.talreria.open.util.CloseUtils;
import com.talreria.open.util.DateUtils;
import com.talreria.open.util.FileUtils;
import com.tencent.mmkv.MMKV;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import unnamed.NetAddress;
import unnamed.ServiceTask;
import unnamed.NetworkChangeReceiver;
import unnamed.NotificationApi;
import unnamed.VpnConfig;
import unnamed.NotificationBuilder;
import unnamed.MainApplication;
import unnamed.ProcessList;
import unnamed.PythonTask;

public class LocalVPNService extends VpnService
{
	/**
	 * Shared by the static helpers: holds the chosen "xxnet" and "proxy" ports and one
	 * notification flag per day.
	 */
	public static final MMKV settings = MMKV.mmkvWithID("local_vpn");

	public Notification foregroundNotification;
	public VpnThread vpnThread;
	public NetworkChangeReceiver networkReceiver;

	/**
	 * stopVpn calls shutdownNow on this pool, interrupting its running tasks, and replaces it with
	 * a fresh pool.
	 */
	public ExecutorService executor = Executors.newCachedThreadPool();
	public int retryCount = 0;
	public int failCount = 0;

	/**
	 * Loops forever and never returns, so it must be given its own thread.
	 */
	public static void checkServerNotifications(LocalVPNService vpnService)
	{
		while(true)
		{
			try
			{

				long currentTime = System.currentTimeMillis();
				// The window bounds are today's timestamps, so the delay is positive before the
				// random target and zero or negative once it has passed.
				long startTime = DateUtils.getTodayTimestamp(20, 0, 0);
				long endTime = DateUtils.getTodayTimestamp(23, 59, 59);
				// random moment between 20:00 and 23:59:59 today, relative to now
				long delayMillis = startTime + (long) (new Random().nextDouble() * (endTime - startTime)) - currentTime;
				// Once today's flag is set, the loop only rechecks hourly; the key contains
				// today's date, so the check opens again the next day.
				if(settings.getBoolean("notification_time_" + DateUtils.getTodayDate(), false))
				{
					Log.d("LocalVPNService", "checkServerNotification: 今日已经提示过了");
					TimeUnit.MILLISECONDS.sleep(3_600_000L);
					continue;
				}
				// A new random target is drawn on every pass. For example, at 21:00 a draw landing
				// at 22:30 waits a minute, while a draw landing at 20:40 fires at once. After
				// 23:59:59 every draw lies in the past.
				if(delayMillis > 0)
				{
					Log.d("LocalVPNService", "checkServerNotification 任务将在未可执行，继续等待");
					TimeUnit.MILLISECONDS.sleep(60_000L);
					continue;
				}

				Log.d("LocalVPNService", "checkServerNotification 任务执行开始");
				String response = NotificationApi.fetch();
				Log.d("LocalVPNService", "checkServerNotification: " + response);
				if(response == null)
				{
					Log.d("LocalVPNService", "任务将请求网络失败");
					continue;
				}
				// A show value of 0 marks the day as handled without a notification. A missing
				// "result" object causes a NullPointerException, which leads to the ten-minute
				// back-off.
				JSONObject jsonObject = new JSONObject(response).optJSONObject("result");
				if(jsonObject.optInt("show", 0) == 0)
				{
					settings.putBoolean("notification_time_" + DateUtils.getTodayDate(), true);
					continue;
				}
				NotificationManager notificationManager = (NotificationManager) vpnService.getSystemService(NOTIFICATION_SERVICE);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					NotificationChannel channel = new NotificationChannel("channel_cat_notification", "Channel VPN notification", NotificationManager.IMPORTANCE_DEFAULT);
					channel.setDescription("VPN");
					channel.enableLights(false);
					channel.enableVibration(false);
					channel.setSound(null, null);
					notificationManager.createNotificationChannel(channel);
				}

				NotificationBuilder builder = new NotificationBuilder(vpnService, "channel_cat_notification");
				builder.notification.icon = R.drawable.bg_icon;
				builder.setLargeIcon(BitmapFactory.decodeResource(vpnService.getResources(), R.mipmap.ic_launcher));
				builder.setFlag(Notification.FLAG_AUTO_CANCEL,true);
				builder.showWhen = false;
				builder.setContentTitle(vpnService.getString(R.string.service_running));
				builder.setContentText(jsonObject.getString("content"));
				builder.contentIntent = vpnService.createContentIntent();
				vpnService.foregroundNotification = builder.build();
				NotificationManager service = vpnService.getSystemService(NotificationManager.class);
				// Id 17187 differs from the foreground notification's 17186, so the VPN status
				// entry is not replaced.
				service.notify(17187, vpnService.foregroundNotification);
				settings.putBoolean("notification_time_" + DateUtils.getTodayDate(), true);

			}
			catch(Throwable tr)
			{
				tr.printStackTrace();
				try
				{
					// Any failure, including a bad response or a missing "content" field, waits
					// ten minutes before the next pass.
					TimeUnit.MILLISECONDS.sleep(10 * 60 * 1000L);
				}
				catch(InterruptedException e)
				{
				}
			}
		}
	}

	public final BroadcastReceiver actionReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			// The int extra "action" selects the operation: 1 stops and 2 starts; any other value
			// is ignored.
			switch(intent.getIntExtra("action", 0))
			{
				case 1: //ACTION_STOP:
					Log.d("LocalVPNService", "onReceive: ACTION_STOP");
					LocalVPNService.this.stopVpn();
					break;
				case 2: // ACTION_START_VPN:
				 {
					Log.d("LocalVPNService", "onReceive: ACTION_START_VPN");
					startVpn(LocalVPNService.this);
					break;
				}
			}
		}
	};

	public final IVpnControl.Stub binder = new IVpnControl.Stub() {
		@Override
		public final void stop()
		{
			Log.d("LocalVPNService", "stopVpn by binder");
			LocalVPNService.this.stopVpn();
		}

		@Override
		public final void start()
		{
			Log.d("LocalVPNService", "startVpn by binder");
			startVpn(LocalVPNService.this);
		}
	};

	@Override
	public final IBinder onBind(Intent intent)
	{
		// The system binds with SERVICE_INTERFACE and receives the VpnService binder; any other
		// bind receives the control binder.
		if(VpnService.SERVICE_INTERFACE.equals(intent.getAction()))
		{
			return super.onBind(intent);
		}
		return binder;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed; the intent
		// itself is not read.
		return Service.START_STICKY;
	}

	@Override
	public final void onCreate()
	{
		super.onCreate();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(this.getPackageName() + ".vpnService");
		try
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				// From Android 13 the export state must be declared; the receiver is kept private
				// to the app.
				this.registerReceiver(this.actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				this.registerReceiver(this.actionReceiver, intentFilter);
			}
		}
		catch(Exception e){}

		int controlPort = -1, proxyPort = -1;
		// Binding to port 0 makes the system choose a free port, which is read and the socket
		// closed. If the bind fails, the port stays -1.
		Socket controlSocket = new Socket();
		try
		{
			controlSocket.bind(new InetSocketAddress(0));
		}
		catch(IOException e)
		{
		}
		if(controlSocket != null && !controlSocket.isClosed())
		{
			controlPort = controlSocket.getLocalPort();
			CloseUtils.close(controlSocket);
		}

		Socket proxySocket = new Socket();
		try
		{
			proxySocket.bind(new InetSocketAddress(0));
		}
		catch(IOException e)
		{
		}
		if(proxySocket != null && !proxySocket.isClosed())
		{
			proxyPort = proxySocket.getLocalPort();
			CloseUtils.close(proxySocket);
		}

		settings.putInt("xxnet", controlPort);
		settings.putInt("proxy", proxyPort);
		File launcherConf = new File(MainApplication.instance.manager.runningPath, "/xxnet/data/launcher/config.json");
		File smartConf = new File(MainApplication.instance.manager.runningPath, "/xxnet/data/smart_router/config.json");
		launcherConf.getParentFile().mkdirs();
		smartConf.getParentFile().mkdirs();

		try
		{
			// For example, a control port of 40123 writes {"control_port":40123}; the proxy port
			// also serves as the UDP relay port.
			FileUtils.writeToFile(String.format(Locale.ENGLISH, "{\"control_port\":%d}\n", controlPort).getBytes(), launcherConf);
			FileUtils.writeToFile(String.format(Locale.ENGLISH, "{\"proxy_port\":%d, \"udp_relay_port\":%d}\n", proxyPort, proxyPort).getBytes(), smartConf);
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			FileUtils.deleteDir(launcherConf);
			FileUtils.deleteDir(smartConf);
			// If either file cannot be written, both are deleted and the fixed ports 8085 and 8086
			// are stored instead.
			settings.putInt("xxnet", 8085);
			settings.putInt("proxy", 8086);
		}

		// Kills any process listed as python and starts a fresh launch thread; vpn_running is then
		// cleared because this new service instance has no VpnThread yet.
		this.restartPython();
		(new Thread(new ServiceTask(5, this))).start();
		MainApplication.instance.manager.configStore.putBoolean("vpn_running", false);
		MainApplication.instance.executor.submit(new PythonTask(this, 1));
	}

	// 1 while the VPN is up, else 0
	public static int getStatus()
	{
		return MainApplication.instance.manager.configStore.getBoolean("vpn_running", false) ? 1 : 0;
	}

	public static int getXxnetPort()
	{
		return settings.getInt("xxnet", 8085);
	}

	/**
	 * Static but acts on the given service. vpn_running is set first and reset only if the thread
	 * setup in the try block throws.
	 */
	public static void startVpn(LocalVPNService vpnService)
	{
		MainApplication.instance.manager.configStore.putBoolean("vpn_running", true);
		String contentText = vpnService.getString(R.string.service_running);
		String statusText = vpnService.getString(R.string.vpn_connected_status);
		NotificationManager manager = (NotificationManager) vpnService.getSystemService(NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("channel_cat_foreground", "Channel VPN status", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription("VPN");
			channel.enableLights(false);
			channel.enableVibration(false);
			channel.setSound(null, null);
			manager.createNotificationChannel(channel);
		}
		NotificationBuilder builder = new NotificationBuilder(vpnService, "channel_cat_foreground");
		builder.notification.icon = R.drawable.bg_icon;
		builder.setLargeIcon(BitmapFactory.decodeResource(vpnService.getResources(), R.mipmap.ic_launcher));
		builder.setFlag(Notification.FLAG_AUTO_CANCEL,false);
		builder.setFlag(Notification.FLAG_ONGOING_EVENT,true);
		builder.showWhen = false;
		builder.setContentTitle(contentText);
		builder.setContentText(statusText);
		builder.contentIntent = vpnService.createContentIntent();
		vpnService.foregroundNotification = builder.build();
		// The ongoing notification, id 17186, keeps the service in the foreground while the VPN
		// runs.
		vpnService.startForeground(17186, vpnService.foregroundNotification);
		// Any earlier connectivity receiver is dropped first, so repeated starts do not stack
		// receivers.
		if(vpnService.networkReceiver != null)
		{
			try
			{
				vpnService.unregisterReceiver(vpnService.networkReceiver);
				vpnService.networkReceiver = null;
			}
			catch(Exception e){}
		}

		vpnService.networkReceiver = new NetworkChangeReceiver();
		try
		{
			IntentFilter networkFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
			vpnService.registerReceiver(vpnService.networkReceiver, networkFilter);
		}
		catch(Exception e)
		{
		}

		try
		{
			// A repeated start with a thread already present still refreshes the notification and
			// receiver, then returns here.
			if(vpnService.vpnThread != null)
			{
				Log.d("LocalVPNService", "VpnService already.");
				return;
			}
			VpnConfig config = new VpnConfig();
			config.dnsServers = new HashSet<>();
			config.allowedApps = new HashSet<>();
			config.disallowedApps = new HashSet<>();
			config.routes = new HashSet<>();

			config.proxyAddress = new InetSocketAddress("127.0.0.1", 8086);
			config.dnsAddress = new InetSocketAddress("127.0.0.1", 8053);

			config.mtu = 2500;

			config.address = new NetAddress(24, "10.0.0.2");

			NetAddress allNetwork = new NetAddress(0, "0.0.0.0");
			config.routes.add(allNetwork);
			config.dnsAddress = new InetSocketAddress("127.0.0.1", 8053);
			// The proxy port is the one stored by onCreate, defaulting to 8086; this value reaches
			// tun2socks as its SOCKS server.
			config.proxyAddress = new InetSocketAddress("127.0.0.1", settings.getInt("proxy", 8086));
			config.dnsServers.add("1.1.1.1");


			config.session = vpnService.getString(R.string.service_running);
			config.configureIntent = vpnService.createContentIntent();
			String packageName = vpnService.getPackageName();
			// Excluding this app's own package lets its connections, including those of its Python
			// processes, bypass the tun; one further package is excluded as well.
			config.disallowedApps.add(packageName);
			packageName = "me.getscreen.agent";
			config.disallowedApps.add(packageName);

			vpnService.vpnThread = new VpnThread(vpnService, config);
			vpnService.vpnThread.start();
		}
		catch(Throwable tr)
		{
			// On failure the flag is cleared and any partly made thread is interrupted and
			// dropped, so a later start can build a new one.
			Log.e("LocalVPNService", "error", tr);
			MainApplication.instance.manager.configStore.putBoolean("vpn_running", false);
			if(vpnService.vpnThread != null)
			{
				vpnService.vpnThread.interrupt();
				vpnService.vpnThread = null;
			}
		}
	}

	public final void stopVpn()
	{
		CloseUtils.close((Closeable) null);
		this.executor.shutdownNow();
		this.executor = Executors.newCachedThreadPool();
		if(this.networkReceiver != null)
		{
			try
			{
				this.unregisterReceiver(this.networkReceiver);
				this.networkReceiver = null;
			}
			catch(Exception e){}
		}
		if(this.vpnThread != null)
		{
			// interrupt() closes the tun and handlers and kills tun2socks; clearing the field lets
			// the next startVpn create a new thread.
			this.vpnThread.interrupt();
			this.vpnThread = null;
		}
		this.stopForeground(true);
		MainApplication.instance.manager.configStore.putBoolean("vpn_running", false);
	}

	public final PendingIntent createContentIntent()
	{
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call yield the same PendingIntent,
		// with its extras refreshed.
		return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public final void restartPython()
	{
		try
		{
			// Uses the same pid scan as tun2socks: each line containing "python" has its second
			// column killed. Any error ends the scan, but the relaunch below still happens.
			String[] lines = ProcessList.list().output.split("\n");
			for(String line : lines)
			{
				Log.d("LocalVPNService", "line: " + line);
				if(line.contains("python"))
				{
					String[] parts = line.split("\\s+");
					if(parts.length > 1)
					{
						String pid = parts[1];
						Log.d("LocalVPNService", "kill pid: " + pid);
						android.os.Process.killProcess(Integer.parseInt(pid));
					}
				}
			}
		}
		catch(Throwable tr){}
		Thread launchThread = new Thread(new PythonTask(this, 0));
		launchThread.setName("Python-Thread");
		launchThread.start();
	}

	@Override
	public final void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Unregistering throws if the registration in onCreate failed; the exception is
			// ignored so shutdown continues.
			this.unregisterReceiver(this.actionReceiver);
		}
		catch(Exception e)
		{
		}
		this.stopForeground(true);
		this.stopVpn();
		Log.i("LocalVPNService", "Stopped");
	}

	@Override
	public final void onRevoke()
	{
		super.onRevoke();
		// Revocation tears down only the tunnel; the service and its Python processes keep
		// running.
		this.stopVpn();
	}
}
