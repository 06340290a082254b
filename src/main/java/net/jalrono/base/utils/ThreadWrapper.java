/*
 * Thread with a one-way lifecycle code that subclasses advance and check.
 */
package net.jalrono.base.utils;

public class ThreadWrapper extends Thread {

    /**
     * 0 is new, 1 is running and 2 is dead; volatile lets other threads see changes at once.
     */
    protected volatile int state = 0;

    protected void stateRunning() {
        if (state != 0) {
            throw new IllegalStateException("Can't change state from " + state + " to RUNNING");
        }
        state = 1;
    }

    protected void stateDead() {
        // Dead is reachable from new or running, so marking it twice throws.
        if (state != 0 && state != 1) {
            throw new IllegalStateException("Can't change state from " + state + " to DEAD");
        }
        state = 2;
    }

}
