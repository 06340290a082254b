/*
 * Holds a server's id, name, addresses, port, priority and anti-DPI flag, all set once. The shared
 * AUTO instance stands for automatic choice: it has only an id and a name, null addresses and
 * port, and the largest priority.
 */
package net.jalrono.connection.models;

import javax.annotation.Nullable;

public class Server {
    public final String id;
    public final String name;
    public final String ip;
    @Nullable
    public final String ip2;
    public final String port;
    public final int priority;
    public final boolean useAntiDPI;

    /**
     * equals isn't overridden in this class, so this compares identity: only the AUTO instance
     * itself counts, not another server with id "auto".
     */
    public boolean isAuto() {
        return AUTO.equals(this);
    }

    private Server(String id, String name) {
        this(id, name, null, null, null, Integer.MAX_VALUE, false);
    }

    public Server(String id, String name, String ip, @Nullable String ip2, String port, int priority,
                  boolean useAntiDPI) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.ip2 = ip2;
        this.port = port;
        this.priority = priority;
        this.useAntiDPI = useAntiDPI;
    }

    public static final Server AUTO = new Server("auto", "AUTO");
}
