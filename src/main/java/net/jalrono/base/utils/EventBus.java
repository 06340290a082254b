/*
 * Wraps one process-wide EventBus instance that does not log posts no subscriber receives.
 */
package net.jalrono.base.utils;

public class EventBus {

    private static org.greenrobot.eventbus.EventBus instance = org.greenrobot.eventbus.EventBus.builder().logNoSubscriberMessages(false).build();

    public static void register(Object subscriber) {
        // The check makes repeat registration harmless, because the library rejects registering
        // the same subscriber twice with an exception.
        if (!instance.isRegistered(subscriber)) {
            instance.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        instance.unregister(subscriber);
    }

    public static void post(Object event) {
        instance.post(event);
    }

    private EventBus() {
    }

}
