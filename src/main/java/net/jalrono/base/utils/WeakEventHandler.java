/*
 * Handler that passes messages to its owner without keeping the owner alive.
 */
package net.jalrono.base.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakEventHandler<T> extends Handler {

    /**
     * A weak reference lets the owner be collected while messages are still queued.
     */
    private WeakReference<T> ownerReference;

    public WeakEventHandler(T owner) {
        ownerReference = new WeakReference<T>(owner);
    }

    @Override
    public void handleMessage(Message message) {
        T owner = ownerReference.get();
        // Once the owner is gone, messages are dropped without calling handleEvent.
        if (owner != null) {
            handleEvent(owner, message.what, message.getData());
        }
    }

    public abstract void handleEvent(T owner, int eventId, Bundle data);

}
