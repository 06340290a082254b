/*
 * Immutable parameter pair whose toString joins the two with an equals sign: for example, name q
 * and value x print as q=x.
 */
package net.jalrono.api.models;

/**
 * One request parameter.
 */
public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
