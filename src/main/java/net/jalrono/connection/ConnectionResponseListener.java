/*
 * Declares the callbacks that the connection package's API requests report to. Each request type
 * has a success method carrying the parsed answer and a failure method, some with a status code.
 * ConnectionManager implements all of them in one listener.
 */
package net.jalrono.connection;

import java.util.ArrayList;

import net.jalrono.api.ResponseListener;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.ForwardedPort;
import net.jalrono.connection.models.PreSharedConfig;

public interface ConnectionResponseListener extends ResponseListener {
    // Connections
    void onConnections(String username, String password,
                       ArrayList<Country> availableCountries,
                       ArrayList<Country> otherCountries);
    void onConnectionsFailure(int status);

    // Openvpn cert
    void onOpenvpnCert(byte[] data);
    void onOpenvpnCertFailure(int status);

    // Preshared config
    void onPresharedConfig(PreSharedConfig config);
    void onPresharedConfigFailure();

    // Connection start
    void onConnectionStart(boolean needShowAd);
    void onConnectionStartFailure();

    // Limits
    void onLimits(String accountType, int calcSeconds, int uphourFrequency);
    void onLimitsFailure();

    // Hour
    void onGetHour();
    void onGetHourFailure(int status);

    // Ip
    void onIp(String countryCode, String city, boolean needSettings, String currentIp);
    void onIpFailure();

    // Dynamic IPs
    void onDynamicIps(String currentIp, ArrayList<String> pool);
    void onDynamicIpsFailure();

    // Set Dynamic Ip
    void onSetDynamicIp(String newIp);
    void onSetDynamicIpFailure();

    // Forwarded Ports
    void onForwardedPorts(ArrayList<ForwardedPort> ports);
    void onForwardedPortsFailure();
}
