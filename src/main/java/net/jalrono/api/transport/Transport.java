/*
 * Defines the transport contract: send passes a Request's response to a Processor for a
 * ResponseListener, get fetches a raw URL, and SendFailedListener receives each failed send with
 * everything needed to retry it.
 */
package net.jalrono.api.transport;

import net.jalrono.api.GetResponseListener;
import net.jalrono.api.ResponseListener;
import net.jalrono.api.models.Request;
import net.jalrono.api.process.Processor;

public abstract class Transport {
    public abstract void send(Request request, Processor processor, ResponseListener listener);

    public abstract void get(String url, final GetResponseListener listener);

    public interface SendFailedListener {
        void onSendFailed(boolean triedExternal, Request request, Transport transport, Processor processor,
                          ResponseListener listener);
    }
}
