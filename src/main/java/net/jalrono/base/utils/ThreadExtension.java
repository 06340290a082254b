/*
 * Sleeps without throwing; an interrupt just ends the sleep early and is swallowed.
 */
package net.jalrono.base.utils;

public class ThreadExtension {

    private static final String TAG = "ThreadExtension";

    public static void sleepSilently(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) { }
    }

    private ThreadExtension() {
    }
    
}
