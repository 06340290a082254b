/*
 * Prepares and launches an OpenVPN process. It writes a generated config file, extracts the
 * matching openvpn executable from the assets into the cache directory, and then starts
 * OpenVpnService with the session. All working files sit at fixed cache-directory paths, which the
 * public getters expose to other code. State is reported through Callback: the constructor reports
 * CONNECTED or DISCONNECTED depending on whether the service is already running, and disconnect
 * reports DISCONNECTING before stopping the service. A Profile selects either a certificate-based
 * TLS configuration or an anti-DPI one using a static key file and a fixed interface address.
 */
package net.jalrono.connection;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.jalrono.base.utils.Hash;
import net.jalrono.base.utils.IO;
import net.jalrono.base.utils.ToastExtension;
import net.jalrono.connection.activities.VpnServicePrepareActivity;
import net.jalrono.connection.openvpn.NativeUtils;
import net.jalrono.connection.openvpn.OpenVpnService;
import net.jalrono.connection.utils.ConnectionLog;

public class OpenVpnProtocol {
	private static final String TAG = OpenVpnProtocol.class.getSimpleName();

	public static String getOpenVPNExecutablePath(Context context) {
		return context.getCacheDir() + "/openvpn";
	}

	public static String getOpenVPNConfigPath(Context context) {
		return context.getCacheDir() + "/jalrono.ovpn";
	}

	static String getCertificatePath(Context context, String session) {
		// The file name comes from Hash.sha256 of the session, so the path depends on the session.
		// The .p12 suffix matches the pkcs12 directive written into the config.
		return context.getCacheDir() + "/" + Hash.sha256(session) + ".p12";
	}

	static String getPresharedKeyPath(Context context) {
		// A single key file that the secret directive points to in anti-DPI configs.
		return context.getCacheDir() + "/" + "secret.key";
	}

	public static String getManagementSocketPath(Context context) {
		// This Unix socket path is written into the config's management line.
		return context.getCacheDir() + "/OpenVpnManagementInterfaceSocket";
	}

	/**
	 * Immutable connection settings. The private constructor and two factories ensure certPath is
	 * set only for plain profiles and ifconfig only for anti-DPI ones; the other field is null.
	 */
	public static class Profile {
		final boolean isAntiDPI;
		public final String ip, port;
		final String certPath, session, ifconfig;
		final boolean isUDP;

		private Profile(boolean isAntiDPI, String ip, String port, String session, String certPath, String ifconfig, boolean isUDP) {
			this.isAntiDPI = isAntiDPI;
			this.ip = ip;
			this.port = port;
			this.session = session;
			this.certPath = certPath;
			this.ifconfig = ifconfig;
			this.isUDP = isUDP;
		}

		public static Profile openvpn(String ip, String port, String session, String certificatePath, boolean isUDP) {
			return new Profile(false, ip, port, session, certificatePath, null, isUDP);
		}

		static Profile antiDPI(String ip, String port, String session, String ifconfig, boolean isUDP) {
			return new Profile(true, ip, port, session, null, ifconfig, isUDP);
		}
	}

	private final Context context;
	/**
	 * Once set, extraction picks the non-PIE asset. It takes effect only while no executable
	 * exists yet, because an existing one is reused.
	 */
	private boolean pieIsBroken;
	private final Callback callback;

	void setPieIsBroken() {
		pieIsBroken = true;
	}

	/**
	 * The callback is invoked during construction, before the constructor returns.
	 */
	OpenVpnProtocol(Context applicationContext, Callback callback) {
		context = applicationContext;
		this.callback = callback;
		if (OpenVpnService.isRunning(context)) {
			this.callback.onStateChanged(ConnectionManager.State.CONNECTED);
		} else {
			this.callback.onStateChanged(ConnectionManager.State.DISCONNECTED);
		}
	}

	/**
	 * A non-null prepare intent means the user has not yet granted VPN consent, so the consent
	 * activity opens and nothing is written. If prepare throws, intent is null after a toast, so
	 * connect carries on as if consent were given.
	 */
	public void connect(Profile profile) {
		Intent intent;
		try {
			intent = VpnService.prepare(context);
		} catch (Exception e) {
			intent = null;
			ToastExtension.showFromBackground(context, "Unable to prepare VPN. Try to reboot device", Toast.LENGTH_SHORT);
		}
		if (intent != null) {
			VpnServicePrepareActivity.startActivity(context);
		} else {
			String config = getOpenVpnConfig(profile);
			// A failed config write is only logged; startup still continues.
			if (!IO.writeToFile(getOpenVPNConfigPath(context), config)) {
				ConnectionLog.error(TAG, "Failed to write openvpn config");
			}
			if (writeOpenVpnLibrary()) {
				// The last argument is 2000 for anti-DPI profiles and 0 otherwise.
				OpenVpnService.startService(context, profile.session, profile.isAntiDPI ? 2000 : 0);
			} else {
				ConnectionLog.error(TAG, "Failed to connect, no OpenVpn library");
			}
		}
	}

	private String getOpenVpnConfig(Profile profile) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("# Acme Networks\n");
		// management-hold makes OpenVPN wait for a release over the management socket before it
		// connects.
		stringBuilder.append("management-hold\n");
		stringBuilder.append("management ").append(getManagementSocketPath(context)).append(" unix\n");
		stringBuilder.append("suppress-timestamps\n");
		stringBuilder.append("script-security 0\n");
		stringBuilder.append("dev tun\n");
		stringBuilder.append("comp-lzo no\n");
		stringBuilder.append("no-replay\n");
		stringBuilder.append("cipher AES-256-CBC\n");
		stringBuilder.append("verb 3\n");
		if (profile.isUDP) {
			stringBuilder.append("proto udp\n");
		} else {
			stringBuilder.append("proto tcp-client\n");
			// In TCP mode, connect-retry-max 1 limits OpenVPN to a single connection retry.
			stringBuilder.append("connect-retry-max 1\n");
		}

		final String port = profile.port;
		// A null or empty port falls back to 443, e.g. port "" yields "remote <ip> 443".
		final String portValue = TextUtils.isEmpty(port) ? "443" : port;
		stringBuilder.append("remote ").append(profile.ip).append(' ').append(portValue).append('\n');

		// Static-key mode has no certificate or pull, so the tunnel address and a default route
		// are set here. The TLS branch instead pulls its settings from the server.
		if (profile.isAntiDPI) {
			stringBuilder.append("secret ").append(getPresharedKeyPath(context)).append('\n');
			stringBuilder.append("ifconfig ").append(profile.ifconfig).append("\n");
			stringBuilder.append("route 0.0.0.0 0.0.0.0\n");
		} else {
			stringBuilder.append("pkcs12 ").append(profile.certPath).append("\n");
			stringBuilder.append("ns-cert-type server\n");
			stringBuilder.append("tls-client\n");
			stringBuilder.append("tls-timeout 20\n");
			stringBuilder.append("topology subnet\n");
			stringBuilder.append("pull\n");
			stringBuilder.append("persist-tun\n");
			stringBuilder.append("persist-key\n");
			stringBuilder.append("persist-remote-ip\n");
			stringBuilder.append("nobind\n");
		}

		// This line has no trailing newline because it is the last line of the config.
		stringBuilder.append("dhcp-option DNS 172.16.255.1");
		return stringBuilder.toString();
	}

	private boolean writeOpenVpnLibrary() {
		// Lollipop and later list all supported ABIs; older devices offer only the two legacy
		// fields.
		String[] supportedAbis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				? Build.SUPPORTED_ABIS
				: new String[]{Build.CPU_ABI, Build.CPU_ABI2};
		// The ABI the native library was loaded for takes precedence over the device's preferred one
		String nativeAbi = NativeUtils.getNativeAPI();
		if (!nativeAbi.equals(supportedAbis[0])) {
			supportedAbis = new String[]{nativeAbi};
		}

		if (supportedAbis.length > 0) {
			return writeOpenVpnLibrary(supportedAbis[0]);
		} else {
			return false;
		}
	}

	/**
	 * Extraction is skipped when an executable file already exists, so a change to pieIsBroken or
	 * the ABI has no effect while that cached file remains. The asset name is "pie_openvpn.<abi>"
	 * or "nopie_openvpn.<abi>", e.g. "pie_openvpn.arm64-v8a".
	 */
	private boolean writeOpenVpnLibrary(String abi) {
		File openVpnExecutablePath = new File(getOpenVPNExecutablePath(context));
		if (openVpnExecutablePath.exists() && openVpnExecutablePath.canExecute()) {
			return true;
		}

		InputStream openVpn = null;
		try {
			openVpn = context.getAssets().open(getMiniVpnExecutableName() + "." + abi);
		} catch (IOException e) {
			ConnectionLog.error(TAG, "Failed getting assets for architecture " + abi, e);
			return false;
		}
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(openVpnExecutablePath);
			byte[] buffer = new byte[4096];
			int read = openVpn.read(buffer);
			// read returns -1 at end of stream, which ends the copy.
			while (read > 0) {
				fout.write(buffer, 0, read);
				read = openVpn.read(buffer);
			}
			// Closing before setExecutable makes the file complete first; the finally block closes
			// both streams again quietly.
			fout.close();
			if (!openVpnExecutablePath.setExecutable(true)) {
				ConnectionLog.error(TAG, "Failed to set OpenVpn library executable");
				return false;
			}
		} catch (IOException e) {
			ConnectionLog.error(TAG, "Failed to write OpenVpn library", e);
			return false;
		} finally {
			IO.closeSilently(fout);
			IO.closeSilently(openVpn);
		}
		return true;
	}

	private String getMiniVpnExecutableName() {
		// The PIE build is used from Jelly Bean on unless setPieIsBroken was called; otherwise the
		// non-PIE build is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !pieIsBroken) {
			return "pie_openvpn";
		} else {
			return "nopie_openvpn";
		}
	}

	public void disconnect() {
		// DISCONNECTING is reported synchronously, before the stop request goes to the service.
		callback.onStateChanged(ConnectionManager.State.DISCONNECTING);
		OpenVpnService.stopService(context);
	}

	interface Callback {
		void onStateChanged(ConnectionManager.State state);
	}
}
