/*
 * Holds a key, an ifconfig value, a remote host and a port, all strings, set once in the
 * constructor and never changed afterwards.
 */
package net.jalrono.connection.models;

public class PreSharedConfig {
    public final String key;
    public final String ifconfig;
    public final String remote;
    public final String port;

    public PreSharedConfig(String key, String ifconfig, String remote, String port) {
        this.key = key;
        this.ifconfig = ifconfig;
        this.remote = remote;
        this.port = port;
    }
}
