package net.jalrono.connection;

import java.util.ArrayList;

import net.jalrono.api.ResponseListener;
import net.jalrono.connection.models.Country;
import net.jalrono.connection.models.ForwardedPort;
import net.jalrono.connection.models.PreSharedConfig;

/**
 * One success and one failure callback per API request. In ConnectionManager several failure
 * callbacks only clear a loading flag, and the certificate, pre-shared config and hour failures do
 * nothing.
 */
public interface ConnectionResponseListener extends ResponseListener {
    // Connections
    void onConnections(String username, String password,
                       ArrayList<Country> available_countries,
                       ArrayList<Country> other_countries);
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
    void onLimits(String account_type, int calc_seconds, int uphour_frequency);
    void onLimitsFailure();

    // Hour
    void onGetHour();
    void onGetHourFailure(int status);

    // Ip
    void onIp(String country_code, String city, boolean need_settings, String current_ip);
    /**
     * In ConnectionManager this only clears isIpLoading, so ip stays null and the location keeps
     * reading as updating.
     */
    void onIpFailure();

    // Dynamic IPs
    void onDynamicIps(String current_ip, ArrayList<String> pool);
    void onDynamicIpsFailure();

    // Set Dynamic Ip
    void onSetDynamicIp(String new_ip);
    void onSetDynamicIpFailure();

    // Forwarded Ports
    void onForwardedPorts(ArrayList<ForwardedPort> ports);
    void onForwardedPortsFailure();
}
