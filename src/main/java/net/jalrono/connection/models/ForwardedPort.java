/*
 * Holds one port-forwarding entry, an IP with inbound and outbound ports kept as strings; toString
 * joins them into a single line.
 */
package net.jalrono.connection.models;

public class ForwardedPort {
    public final String ip;
    public final String inPort;
    public final String outPort;

    public ForwardedPort(String ip, String inPort, String outPort) {
        this.ip = ip;
        this.inPort = inPort;
        this.outPort = outPort;
    }

    @Override
    public String toString() {
        return String.format("ip: %s, in: %s, out: %s", ip, inPort, outPort);
    }
}
