/*
 * Runs tasks on the main looper after a delay, once or repeatedly, keyed by name. The map holds
 * the current tick Runnable for each name. Before it reschedules or runs, each tick checks that it
 * is still the Runnable mapped to its name. A tick dequeued after its timer was cancelled or
 * replaced therefore does nothing.
 */
package com.privirix.android.channel.util;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Named timers on the main looper. Registering a name again replaces its timer; the first run
 * comes one period after registering. cancelTimer may be called from the timer's own task.
 */
public class QCTimer {
    private static final Map<String, Runnable> timers = new HashMap<>();
    private static Handler handler;

    private static Handler handler() {
        // The handler is recreated whenever the one held is bound to a looper that is no longer
        // the main looper.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) handler = new Handler(Looper.getMainLooper());
        return handler;
    }

    public static synchronized void registerTimer(final String name, final long periodMillis, final boolean repeat, final Runnable task) {
        // Drops any pending tick for this name, so a second registration replaces the first.
        cancelTimer(name);
        final Handler h = handler();
        Runnable tick = new Runnable() {
            @Override
            public void run() {
                synchronized (QCTimer.class) {
                    if (timers.get(name) != this) return;
                    if (repeat) {
                        // The next tick is posted before the task runs, so a cancelTimer inside
                        // the task finds and removes it. A task that throws still leaves the next
                        // tick posted.
                        h.postDelayed(this, periodMillis);
                    } else {
                        timers.remove(name);
                    }
                }
                // The task runs outside the lock, so other threads registering or cancelling
                // timers are not held up while it runs.
                task.run();
            }
        };
        timers.put(name, tick);
        h.postDelayed(tick, periodMillis);
    }

    public static synchronized void cancelTimer(String name) {
        Runnable tick = timers.remove(name);
        if (tick != null) handler().removeCallbacks(tick);
    }
}
