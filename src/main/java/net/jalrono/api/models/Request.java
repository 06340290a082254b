/*
 * Collects what one call to a Command needs: name-value parameters in insertion order, an optional
 * URL parameter, and an attempt counter that starts at 0.
 */
package net.jalrono.api.models;

import java.util.ArrayList;
import java.util.List;

public class Request {
    public final Command command;
    private List<NameValuePair> params;
    private String urlParam;
    public int attempts;

    public void addParam(String name, String value) {
        params.add(new NameValuePair(name, value));
    }

    /**
     * The live list is returned, not a copy, so callers that add to it change this request.
     */
    public List<NameValuePair> getParams() {
        return params;
    }

    public String getParam(String name) {
        // First match wins for duplicate names; an absent name gives null.
        for (NameValuePair nvp : params) {
            if (nvp.name.equals(name)) {
                return nvp.value;
            }
        }

        return null;
    }

    public void setUrlParam(String param) {
        urlParam = param;
    }

    public String getUrlParam() {
        return urlParam;
    }

    public Request(Command command) {
        this.command = command;
        this.params = new ArrayList<NameValuePair>();
        this.attempts = 0;
    }

    @Override
    public String toString() {
        return "Request{" +
                "command=" + command.name +
                ", params=" + params +
                ", attempts=" + attempts +
                '}';
    }
}
