/*
 * An immutable description of one API command: its numeric id and name, HTTP method,
 * accessibility, type, and whether it takes a URL parameter.
 */
package net.jalrono.api.models;

import java.util.Locale;

public class Command {
    public enum Method {GET, POST}
    public enum Accessibility {PUBLIC, PRIVATE}
    public enum Type {EXTERNAL, INTERNAL}

    /**
     * The processor matches commands by this id alone, not by object identity.
     */
    public final int id;
    public final String name;
    public final Method method;
    public final Accessibility accessibility;
    public final Type type;
    public final boolean isUrlParametrized;

    public Command(int id, String name, Method method, Accessibility accessibility, Type type) {
        this(id, name, method, accessibility, type, false);
    }

    public Command(int id, String name, Method method, Accessibility accessibility, Type type,
            boolean isUrlParametrized) {
        this.id = id;
        this.name = name;
        this.method = method;
        this.accessibility = accessibility;
        this.type = type;
        this.isUrlParametrized = isUrlParametrized;
    }

    @Override
    public String toString() {
        // With Locale.US the id prints in ASCII digits: id 5 with name "ip" gives "5, ip".
        return String.format(Locale.US, "%d, %s", id, name);
    }
}
