/*
 * Records one connection attempt: the chosen country and server, the auto server id and whether
 * the country was picked automatically. It also derives a session label, a protocol name and a UDP
 * flag. The protocol and UDP flag are read from preferences when the object is built, so later
 * changes to those settings don't affect an existing context.
 */
package net.jalrono.connection.models;

import net.jalrono.settings.Preferences;

public class ConnectionContext {
    public final Country country;
    public final Server server;
    public final String autoServerId;
    public final boolean isAutoSelectedCountry;
    public final String session;
    public final String protocol;
    public final boolean isUdp;

    public ConnectionContext(Country country, Server server, String autoServerId,
                             boolean isAutoSelectedCountry) {
        this.country = country;
        this.server = server;
        this.autoServerId = autoServerId;
        this.isAutoSelectedCountry = isAutoSelectedCountry;
        this.session = getSession(country, server);
        this.protocol = getProtocol(this.server);
        this.isUdp = Preferences.getBoolean("net.jalrono.use_udp", false);
    }

    private static String getSession(Country country, Server server) {
        // The label is the country's display name, the server name and the server IP, separated by
        // single spaces.
        return String.format("%s %s %s", Country.decode(country.code), server.name, server.ip);
    }

    private static String getProtocol(Server server) {
        // "antidpi" is chosen when either the global preference or the server's own flag is set,
        // and "openvpn" otherwise.
        return (Preferences.getBoolean("net.jalrono.use_antidpi", false) || server.useAntiDPI)
                ? "antidpi" : "openvpn";
    }
}
