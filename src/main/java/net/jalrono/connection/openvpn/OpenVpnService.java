/*
 * Runs an OpenVPN connection as an Android VPN service: a start intent schedules, after an
 * optional delay, a process thread and a management thread, and their callbacks feed this service.
 * The management callback collects pending TUN settings (address, MTU, routes, DNS servers, search
 * domain) and turns them into a TUN interface through the VpnService builder when asked to open
 * one. Fatal errors, process exit, a stop intent and destruction all go through shutdown, which
 * stops both threads and the service. Events of interest are passed on to the Callback taken from
 * the app's connection manager.
 */
package net.jalrono.connection.openvpn;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import net.jalrono.App;
import net.jalrono.base.activities.NotificationActivity;
import net.jalrono.base.utils.WeakEventHandler;
import net.jalrono.connection.ConnectorService;
import net.jalrono.connection.OpenVpnProtocol;
import net.jalrono.connection.utils.ConnectionLog;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OpenVpnService extends VpnService
{
	private static final String TAG = OpenVpnService.class.getSimpleName();

	private static final String ACTION_STOP_OPEN_VPN_SERVICE = "het.jalrono.action.STOP_OPEN_VPN_SERVICE";
	private static final String EXTRA_DELAY = "delay";
	private static final String EXTRA_SESSION = "session";

	/**
	 * Receiver of service events, obtained in onCreate from the connection manager rather than
	 * passed in.
	 */
	public interface Callback
	{
		public void enableAntiDPI();
		public void serviceFinished();
		public void onOpenVpnStateUpdated(String state);
		public void certificateNotValid();
		public void brokenPie();
		public void onTunError(Throwable e);
	}

	private OpenVpnProcessThread processThread;
	private OpenVpnManagementThread managementThread;
	private LocalHandler localHandler;
	private Callback callback;

	/**
	 * Pending TUN settings filled by the management callbacks; openTun consumes and clears all but
	 * the MTU, so each new tunnel starts from freshly pushed values.
	 */
	private CIDRIP ip;
	private int mtu;
	private CopyOnWriteArrayList<CIDRIP> routes;
	private CopyOnWriteArrayList<String> dnsServers;
	private String searchDomain;
	private String session;
	/**
	 * Snapshot of the TUN settings used by the last openTun call, compared against the pending
	 * ones to decide whether the tunnel must be reopened.
	 */
	private String connectionFingerprint;

	/**
	 * Set on the first start intent so that later start intents do not schedule the threads a
	 * second time.
	 */
	private boolean isRunning;

	/**
	 * Relays process events: a finished process shuts the service down, the rest go straight to
	 * the external callback.
	 */
	private final OpenVpnProcessThread.Callback processCallback = new OpenVpnProcessThread.Callback()
	{
		@Override
		public void processFinished()
		{
			shutdown();
		}

		@Override
		public void enableAntiDPI()
		{
			callback.enableAntiDPI();
		}

		@Override
		public void certificateNotValid()
		{
			callback.certificateNotValid();
		}

		@Override
		public void brokenPie()
		{
			callback.brokenPie();
		}
	};

	/**
	 * Receives the settings and requests parsed by the management thread and applies them to the
	 * pending TUN state.
	 */
	private final OpenVpnManagementThread.Callback managementCallback = new OpenVpnManagementThread.Callback()
	{
		@Override
		public void fatalError()
		{
			shutdown();
		}

		@Override
		public void state(String state)
		{
			callback.onOpenVpnStateUpdated(state);
		}

		@Override
		public void setMtu(int mtu)
		{
			OpenVpnService.this.mtu = mtu;
		}

		@Override
		public void setAddress(String address, String netmask, String gateway)
		{
			ip = new CIDRIP(address, netmask);
			// A /32 result with a netmask other than all ones means the netmask was not a valid
			// CIDR mask.
			if (ip.prefixLength == 32 && !netmask.equals("255.255.255.255"))
			{
				if (Math.abs(CIDRIP.getInt(netmask) - ip.getInt()) == 1)
				{
					if (gateway.equals("net30"))
						ip.prefixLength = 30;
					else
						ip.prefixLength = 31;
				}
				else
				{
					ConnectionLog.error(TAG, "Cannot make sense of " + address + " and " + netmask + " as IP route with CIDR netmask, using /32 as netmask.");
				}
			}
		}

		@Override
		public void addRoute(String network, String netmask)
		{
			CIDRIP route = new CIDRIP(network, netmask);
			if (route.prefixLength == 32 && !netmask.equals("255.255.255.255"))
			{
				ConnectionLog.error(TAG, "Cannot make sense of " + network + " and " + netmask + " as IP route with CIDR netmask, using /32 as netmask");
			}

			if (route.normalise())
			{
				ConnectionLog.info("Corrected route %1$s/%2$s to %3$s/%2$s", network, route.prefixLength, route.address);
			}

			routes.add(route);
		}
		
		@Override
		public void addDnsServer(String address)
		{
			dnsServers.add(address);
		}

		@Override
		public void setSearchDomain(String domain)
		{
			searchDomain = domain;
		}

		@Override
		public void protectFileDescriptor(int fd)
		{
			protect(fd);
		}

		@Override
		public String getTunReopenStatus()
		{
			// Because openTun clears the pending values after fingerprinting, this only matches if
			// the same settings were pushed again since the last open.
			if (getConnectionFingerprint().equals(connectionFingerprint))
				// No TUN values changed
				return "NOACTION";
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				// Safe to close and reopen TUN
				return "OPEN_AFTER_CLOSE";
			else
				return "OPEN_BEFORE_CLOSE";
		}

		// The string joins every pending setting, so any difference in address, MTU, route order,
		// DNS list or search domain makes two fingerprints differ.
		private String getConnectionFingerprint()
		{
			return "connection fingerprint\n" +
					"ip: " + ip +
					"mtu: " + mtu +
					"routes: " + TextUtils.join("|", routes) +
					"dnsServers: " + TextUtils.join("|", dnsServers) +
					"searchDomain: " + searchDomain;
		}

		@Override
		public ParcelFileDescriptor openTun()
		{
			/* Build a new tun device */
			Builder builder = new Builder();
			builder.setSession(session);

			// A missing or non-positive MTU falls back to 1500 before being applied.
			if (mtu <= 0)
				mtu = 1500;
			builder.setMtu(mtu);

			// Without an address no interface can be built, so null is returned and the pending
			// settings stay in place.
			if (ip == null)
			{
				ConnectionLog.error(TAG, "Could not open TUN device without IP information");
				return null;
			}

			try
			{
				builder.addAddress(ip.address, ip.prefixLength);
			} catch (IllegalArgumentException iae)
			{
				ConnectionLog.error(TAG, "Could not add IP address " + ip, iae);
				return null;
			}

			// Add all routes to the VpnService builder
			for (CIDRIP route : routes)
			{
				// A route the builder rejects is logged and skipped rather than aborting the whole
				// interface.
				try
				{
					builder.addRoute(route.address, route.prefixLength);
				} catch (IllegalArgumentException ia)
				{
					ConnectionLog.warning(TAG, "Could not add route " + route, ia);
				}
			}

			// Add DNS servers
			if(dnsServers.size() == 0)
				ConnectionLog.warning(TAG, "No DNS servers being used. Name resolution may not work. Consider setting custom DNS Servers. Please also note that Android will keep using your proxy settings specified for your mobile/Wi-Fi connection when no DNS servers are set.");

			for(String addr : dnsServers)
			{
				try
				{
					builder.addDnsServer(addr);
				} catch(IllegalArgumentException ia)
				{
					ConnectionLog.warning(TAG, "Could not add DNS server " + addr, ia);
				}
			}

			if (searchDomain != null)
			{
				builder.addSearchDomain(searchDomain);
			}

			ConnectionLog.info("Opening TUN interface:");
			ConnectionLog.info("address: %s, MTU: %d", ip, mtu);
			ConnectionLog.info("routes: %s", TextUtils.join(", ", routes));
			ConnectionLog.info("DNS servers: %s, search domain: %s", TextUtils.join(", ", dnsServers), searchDomain);

			// The fingerprint must be taken before the pending values are cleared, since it is
			// built from them.
			connectionFingerprint = getConnectionFingerprint();
			ip = null;
			routes.clear();
			dnsServers.clear();
			searchDomain = null;

			builder.setConfigureIntent(NotificationActivity.getActivityStartIntent(OpenVpnService.this));

			// Settings were already cleared above, so an establish failure still leaves the next
			// attempt waiting for new values.
			try
			{
				// Actually open the tunnel interface
				return builder.establish();
			} catch (Exception e)
			{
				ConnectionLog.error(TAG, "Opening tun interface failed", e);
				ConnectionLog.error(TAG, "On some custom ICS images the permission on /dev/tun might be wrong, or the tun module might be missing completely. For CM9 images try the fix ownership option under general settings");
				callback.onTunError(e);
				return null;
			}
		}
	};

	@Override
	public void onCreate()
	{
		processThread = new OpenVpnProcessThread(this, processCallback);
		managementThread = new OpenVpnManagementThread(managementCallback, OpenVpnProtocol.getManagementSocketPath(this));
		localHandler = new LocalHandler(this);

		// Taken once per service instance; every callback path dereferences it.
		callback = App.getConnectionManager().openVpnServiceCallback;

		// Copy-on-write lists let the joins and loops above iterate a stable snapshot while items
		// are added.
		routes = new CopyOnWriteArrayList<>();
		dnsServers = new CopyOnWriteArrayList<>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			// The stop action is delivered through startService, so a stop intent on a service
			// that was not yet running creates it and then shuts it down.
			if(ACTION_STOP_OPEN_VPN_SERVICE.equals(intent.getAction()))
			{
				shutdown();
			}
			else if(!isRunning)
			{
				isRunning = true;

				// The delay is in milliseconds and defaults to 0, meaning the threads start on the
				// next handler turn.
				int delay = intent.getIntExtra(EXTRA_DELAY, 0);
				session = intent.getStringExtra(EXTRA_SESSION);

				// In case it is needed to delay starting of the Tun device
				localHandler.sendEmptyMessageDelayed(0, delay);
			}
		}

		// Not sticky: if the system kills the service it is not restarted with a null intent.
		return START_NOT_STICKY;
	}

	/**
	 * Reached from process exit, fatal management errors, the stop action and onDestroy, so it can
	 * run more than once per service lifetime; removing message 0 cancels a start that is still
	 * delayed.
	 */
	private void shutdown()
	{
		localHandler.removeMessages(0);
		managementThread.shutdown();
		processThread.shutdown();

		stopSelf();
	}

	/**
	 * Invoked only from LocalHandler once the start delay has passed; the process thread is
	 * started before the management thread.
	 */
	private void startThreads()
	{
		// Start processes
		processThread.start();
		managementThread.start();
	}

	@Override
	public void onRevoke()
	{
		// When the system revokes VPN permission the whole connector is stopped, not just this
		// service.
		ConnectorService.stop(this);
	}

	@Override
	public void onDestroy()
	{
		// Threads are stopped before the callback learns the service has finished.
		shutdown();
		callback.serviceFinished();
	}

	public static void startService(Context context, String session, int delay)
	{
		Intent intent = new Intent(context, OpenVpnService.class);
		intent.putExtra(EXTRA_DELAY, delay);
		intent.putExtra(EXTRA_SESSION, session);
		context.startService(intent);
	}

	public static void stopService(Context context)
	{
		Intent intent = new Intent(context, OpenVpnService.class);
		intent.setAction(ACTION_STOP_OPEN_VPN_SERVICE);
		// Reuses startService with the stop action so the running instance handles it in
		// onStartCommand.
		context.startService(intent);
	}

	/**
	 * Scans the running services for this class name; any exception from the lookup is swallowed
	 * and reported as not running.
	 */
	public static boolean isRunning(Context context)
	{
		try
		{
			ActivityManager manager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
			{
				if (OpenVpnService.class.getName().equals(service.service.getClassName()))
				{
					return true;
				}
			}
		}
		catch (Exception e) {}

		return false;
	}

	/**
	 * Handles every message the same way by starting the owner's threads, ignoring the message id
	 * and data.
	 */
	private static class LocalHandler extends WeakEventHandler<OpenVpnService>
	{
		public LocalHandler(OpenVpnService owner)
		{
			super(owner);
		}

		@Override
		public void handleEvent(OpenVpnService owner, int messageId, Bundle data)
		{
			owner.startThreads();
		}
	}
}
