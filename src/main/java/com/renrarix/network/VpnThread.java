/*
 * Runs one VPN session on its own thread. run() builds the TCP/UDP handler map, configures and
 * establishes a tun interface from the VpnConfig, opens streams on it, starts a ReaderTask thread
 * over the descriptor and then launches the tun2socks executable through ShellExec. interrupt()
 * reverses this: it closes the descriptor, streams and handlers, kills the tun2socks process and
 * clears the static service. The static service and mtu are shared by all instances, so each new
 * VpnThread overwrites them.
 */
package com.renrarix.network;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.talreria.open.util.CloseUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import unnamed.NetAddress;
import unnamed.TcpHandler;
import unnamed.Tun2socksProcess;
import unnamed.VpnConfig;
import unnamed.UdpHandler;
import unnamed.ReaderTask;
import unnamed.IpProtocol;
import unnamed.Connection;
import unnamed.ShellExec;

public class VpnThread extends Thread
{
	public final VpnConfig config;
	public static VpnService service;
	public ParcelFileDescriptor tunFd;
	public FileInputStream tunInput;
	public FileOutputStream tunOutput;
	public ProtocolHandlers handlers;
	public Tun2socksProcess tun2socks;

	/**
	 * Copied from config.mtu by the constructor; run() passes it to tun2socks as --tunmtu, while
	 * the tun itself is given config.mtu.
	 */
	public static int mtu = 2500;

	public VpnThread(VpnService vpnService, VpnConfig config)
	{
		service = vpnService;
		this.config = config;
		mtu = config.mtu;
		tun2socks = new Tun2socksProcess(vpnService.getApplicationContext());
		setName("VpnThread");
	}

	static {System.loadLibrary("network-core");}

	@Override
	public final void interrupt()
	{
		super.interrupt();
		CloseUtils.close(tunFd);
		tunFd = null;
		CloseUtils.close(tunInput);
		tunInput = null;
		CloseUtils.close(tunOutput);
		tunOutput = null;
		if(handlers != null)
		{
			for(Connection c : handlers.handlers.values())
				c.close();
			handlers.handlers.clear();
			handlers = null;
		}
		if(tun2socks != null)
		{
			tun2socks.running = false;
			try
			{
				// Finds tun2socks by scanning ps output and taking the second whitespace-separated
				// column as the pid. For example, a line "u0_a12 4567 ... libtun2socks" kills
				// 4567. Any exception, such as a non-numeric column, ends the scan silently.
				String[] lines = ShellExec.run("ps").output.split("\n");
				for(String line : lines)
				{
					Log.d("Tun2socks", "line: " + line);
					if(line.contains("libtun2socks"))
					{
						String[] parts = line.split("\\s+");
						if(parts.length > 1)
						{
							String pid = parts[1];
							Log.d("Tun2socks", "kill pid: " + pid);
							android.os.Process.killProcess(Integer.parseInt(pid));
						}
					}
				}
			}
			catch(Throwable tr){}
			tun2socks = null;
		}
		service = null;
	}

	@Override
	public final void run()
	{
		super.run();
		Log.d("VpnThread", "VpnThread started");

		try
		{
			// If construction fails, the error is only printed and handlers stays null, which
			// skips all of the setup below.
			handlers = new ProtocolHandlers(config);
		}
		catch(IOException tr)
		{
			tr.printStackTrace();
		}
		// interrupt() clears the static service: a thread stopped before it gets here builds nothing.
		VpnService vpnService = service;
		if(handlers != null && vpnService != null)
		{
			VpnService.Builder builder = vpnService.new Builder();
			builder.addAddress(config.address.address, config.address.prefixLength);
			for(NetAddress route : config.routes)
				builder.addRoute(route.address, route.prefixLength);
			for(String dns : config.dnsServers)
				builder.addDnsServer(dns);
			// The builder throws for unknown packages; each name is tried on its own, so one bad
			// entry does not stop the rest.
			for(String packageName : config.allowedApps)
			{
				try
				{
					builder.addAllowedApplication(packageName);
				}
				catch(Throwable tr){}
			}
			for(String packageName : config.disallowedApps)
			{
				try
				{
					builder.addDisallowedApplication(packageName);
				}
				catch(Throwable tr){}
			}
			builder.setMtu(config.mtu);
			// establish() returns null when the app is not prepared for VPN use; no streams,
			// reader or tun2socks are started then, and the thread just ends.
			tunFd = builder.setSession(config.session).setConfigureIntent(config.configureIntent).establish();
			if(tunFd != null)
			{
				tunInput = new FileInputStream(tunFd.getFileDescriptor());
				tunOutput = new FileOutputStream(tunFd.getFileDescriptor());
			}

			if(tunFd != null)
			{
				Tun2socksProcess proc = this.tun2socks;
				FileDescriptor fileDescriptor = this.tunFd.getFileDescriptor();
				proc.running = true;
			// running is set true before the reader starts, and interrupt() sets it false again.
			new Thread(new ReaderTask(proc,1, fileDescriptor)).start();
			}
			if(tunFd != null)
			{
				Tun2socksProcess proc = this.tun2socks;
				int mtu = VpnThread.mtu;
				String dnsServerAddr = config.dnsAddress.getAddress().getHostAddress() + ":" + config.dnsAddress.getPort();
				String socksServerAddr = config.proxyAddress.getAddress().getHostAddress() + ":" + config.proxyAddress.getPort();
				String tunIP = config.address.address;
				String tunMask = "255.255.255.252";
				String loglevel = "debug";
				String socksSock = proc.sockFile.getAbsolutePath();
				String executePath = proc.executable.getAbsolutePath();
				String command = String.format(Locale.CHINA, "%s --netif-ipaddr %s --netif-netmask %s --socks-server-addr %s --tunmtu %d --loglevel %s --enable-udprelay --sock-path %s", executePath, tunIP, tunMask, socksServerAddr, mtu, loglevel, socksSock);
				Log.d("Tun2socks",command);
				try
				{
					ShellExec.run(command);
				}
				catch(Throwable tr){}
			}
		}
		Log.d("VpnThread", "VpnThread stopped");
	}

	public final class ProtocolHandlers
	{
		public final HashMap<IpProtocol, Connection> handlers = new HashMap<>();

		public ProtocolHandlers(VpnConfig config) throws IOException
		{
			byte[] buffer = new byte[config.mtu];
			handlers.put(IpProtocol.TCP, new TcpHandler());
			handlers.put(IpProtocol.UDP, new UdpHandler());
		}
	}
}
