/*
 * Holds a country's code, P2P flag, priority and servers, plus the server picked for it, which
 * starts as Server.AUTO. Available countries get Server.AUTO inserted at the front of their server
 * list. The AUTO and unavailable kinds have no servers, allow P2P and have the largest priority.
 */
package net.jalrono.connection.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import net.jalrono.R;
import net.jalrono.base.utils.Assets;

public class Country {
    public final Type type;
    public final String code;
    public final boolean isP2PAllowed;
    public final int priority;
    public final List<Server> servers;
    private Server selectedServer = Server.AUTO;

    public Country(String code, boolean isP2PAllowed, int priority, List<Server> servers) {
        this.type = Type.AVAILABLE;
        this.code = code.toUpperCase(Locale.US);
        this.isP2PAllowed = isP2PAllowed;
        this.priority = priority;
        this.servers = servers;
        // The caller's list is changed in place, so it must support add.
        this.servers.add(0, Server.AUTO);
    }

    private Country(Type type, String code) {
        this.type = type;
        this.code = code.toUpperCase(Locale.US);
        this.isP2PAllowed = true;
        this.priority = Integer.MAX_VALUE;
        this.servers = null;
    }

    public String getName(Context context) {
        return type == Type.AUTO ? context.getString(R.string.auto) : decode(code);
    }

    public Bitmap getFlag(Context context) {
        return Assets.loadFlag(context, code);
    }

    public Server getSelectedServer() {
        return selectedServer;
    }

    public void setSelectedServer(Server server) {
        this.selectedServer = server;
    }

    /**
     * The lowest positive priority wins, and ties keep the first server. AUTO has MAX_VALUE and is
     * never chosen, and the result is null when no priority is positive. Example: priorities [MAX,
     * 3, 1, 0] return the server with 1.
     */
    public Server getBestServer() {
        Server result = null;
        if (servers != null) {
            int priority = Integer.MAX_VALUE;
            for (Server server : servers) {
                if (server.priority > 0 && server.priority < priority) {
                    priority = server.priority;
                    result = server;
                }
            }
        }
        return result;
    }

    public boolean hasServers() {
        // The count includes the inserted AUTO entry, so this is true only with at least two real
        // servers: [AUTO, a] gives false, [AUTO, a, b] gives true.
        return servers != null && servers.size() > 2;
    }

    public static String decode(String country) {
        if (TextUtils.isEmpty(country)) return "Unknown";
        country = country.toUpperCase(Locale.US);
        // Uses the code as both language and country and returns its name in the device's default
        // locale; a null or empty code gives "Unknown".
        return new Locale(country, country).getDisplayCountry();
    }

    public static final Country AUTO = new Country(Type.AUTO, "auto");

    public enum Type {
        AVAILABLE,
        AUTO,
        UNAVAILABLE
    }

    public Country(String code) {
        this(Type.UNAVAILABLE, code);
    }
}
