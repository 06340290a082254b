// Stand-in for android.net.VpnService.Builder on the Robolectric host (a shadow; see the class comment).
package net.jalrono.host.shadows;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for android.net.VpnService.Builder on the Robolectric host: a shadow that keeps what
 * the builder is given and whose establish() hands back one end of a pipe as the TUN descriptor.
 * A test reads the last established builder with last(), and can make establish() throw or return
 * null to take the TUN error paths.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder last;
    private static RuntimeException establishError;
    private static boolean establishReturnsNull;

    @RealObject
    private VpnService.Builder realBuilder;

    private String session;
    private int mtu;
    private PendingIntent configureIntent;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private final List<String> searchDomains = new ArrayList<>();
    private ParcelFileDescriptor tun;
    private ParcelFileDescriptor tunPeer;

    /** The builder whose establish() was called last, or null. */
    public static ShadowVpnServiceBuilder last() {
        return last;
    }

    /** Makes every later establish() throw error (null: stop throwing). */
    public static void setEstablishError(RuntimeException error) {
        establishError = error;
    }

    /** Makes every later establish() return null, as for an app that is not prepared. */
    public static void setEstablishReturnsNull(boolean returnsNull) {
        establishReturnsNull = returnsNull;
    }

    /** Forgets the last builder and the failure settings; tests call it, Robolectric does not. */
    public static void reset() {
        last = null;
        establishError = null;
        establishReturnsNull = false;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(prefix(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(prefix(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(numeric(address).getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        last = this;
        if (establishError != null) {
            throw establishError;
        }
        if (establishReturnsNull) {
            return null;
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            tun = pipe[0];
            tunPeer = pipe[1];
            return tun;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the TUN stand-in pipe", e);
        }
    }

    public String getSession() {
        return session;
    }

    public int getMtu() {
        return mtu;
    }

    public PendingIntent getConfigureIntent() {
        return configureIntent;
    }

    /** Addresses as "address/prefix". */
    public List<String> getAddresses() {
        return Collections.unmodifiableList(addresses);
    }

    /** Routes as "address/prefix". */
    public List<String> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public List<String> getDnsServers() {
        return Collections.unmodifiableList(dnsServers);
    }

    public List<String> getSearchDomains() {
        return Collections.unmodifiableList(searchDomains);
    }

    /** The descriptor establish() returned, and the other end of its pipe. */
    public ParcelFileDescriptor getTun() {
        return tun;
    }

    public ParcelFileDescriptor getTunPeer() {
        return tunPeer;
    }

    private static String prefix(String address, int prefixLength) {
        InetAddress inetAddress = numeric(address);
        int max = inetAddress.getAddress().length * 8;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefix length " + prefixLength);
        }
        return inetAddress.getHostAddress() + "/" + prefixLength;
    }

    /** Parses a numeric IPv4 or IPv6 address, never a host name. */
    private static InetAddress numeric(String address) {
        if (address == null || !(address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)") || address.contains(":"))) {
            throw new IllegalArgumentException("Bad address " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address " + address, e);
        }
    }
}
