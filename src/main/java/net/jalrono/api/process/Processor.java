package net.jalrono.api.process;

import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Request;

public interface Processor {
    /**
     * Process server response
     * @param request Request issued
     * @param code Response code
     * @param response Response string
     * @param listener Response listener
     */
    boolean process(Request request, int code, String response, ResponseListener listener);
    /**
     * Hands the listener a failed request's status code in place of a parsed result.
     */
    void processFailure(Request request, int code, ResponseListener listener);
}
