/*
 * Holds a request together with the transport, processor and listener meant for it in four final
 * fields, so all four can be kept and handed on as one value.
 */
package net.jalrono.api.models;

import net.jalrono.api.ResponseListener;
import net.jalrono.api.process.Processor;
import net.jalrono.api.transport.Transport;

public class PostponedRequest {
    public final Request request;
    public final Transport transport;
    public final Processor processor;
    public final ResponseListener listener;

    public PostponedRequest(Request request, Transport transport, Processor processor,
            ResponseListener listener) {
        this.request = request;
        this.transport = transport;
        this.processor = processor;
        this.listener = listener;
    }
}
