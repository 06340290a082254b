/*
 * Repeating timer driven by Handler messages. start posts one delayed message with what 0; each
 * handled message calls onTimerTick and posts the next one, and stop removes any pending message.
 * The handler holds the timer weakly, so pending messages do not keep an abandoned timer alive.
 */
package net.jalrono.base.utils;

import android.os.Bundle;

public class Timer {

    private static class TimerHandler extends WeakEventHandler<Timer> {

        private TimerHandler(Timer objRef) {
            super(objRef);
        }

        @Override
        public void handleEvent(Timer objRef, int eventId, Bundle data) {
            // A message that was already dequeued after stop sees isRunning false and does not
            // reschedule.
            if (objRef.isRunning) {
                objRef.onTimerTick();
                // The next tick is scheduled only after the callback returns, so ticks drift by
                // the callback's duration.
                objRef.handler.sendEmptyMessageDelayed(0, objRef.intervalMillis);
            }
        }

    }

    public interface OnTimerTickListener {
        void onTimerTick();
    }

    private final TimerHandler handler;
    private final Timer.OnTimerTickListener listener;

    private int intervalMillis;
    private boolean isRunning;

    protected Timer(int intervalMillis) {
        this(intervalMillis, null);
    }

    public Timer(int intervalMillis, OnTimerTickListener listener) {
        this.intervalMillis = intervalMillis;
        this.listener = listener;
        // The handler binds to the looper of the constructing thread, and all methods are expected
        // on that thread.
        this.handler = new TimerHandler(this);
    }

    public void start() {
        if (!isRunning) {
            isRunning = true;
            handler.sendEmptyMessageDelayed(0, intervalMillis);
        }
    }

    public void stop() {
        isRunning = false;
        handler.removeMessages(0);
    }

    public void restart() {
        // Removing first prevents two message chains, which would double the tick rate.
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, intervalMillis);
        isRunning = true;
    }

    public void setInterval(int intervalMillis) {
        this.intervalMillis = intervalMillis;
        // A stopped timer just stores the interval for the next start.
        if (isRunning) {
            restart();
        }
    }

    protected void onTimerTick() {
        if (listener != null) {
            listener.onTimerTick();
        }
    }

}
