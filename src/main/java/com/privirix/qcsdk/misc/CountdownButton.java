/*
 * Runs a per-second countdown on the main looper that relabels and disables whichever button
 * mButton holds at each tick, then restores the plain label and enables it. Calling disable again
 * cancels the running countdown and starts over.
 */
package com.privirix.qcsdk.misc;

import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

/**
 * Disables a button for a number of seconds, showing the seconds left on its label. The screens
 * swap mButton on relayout, so each tick acts on the current mButton.
 */
public class CountdownButton {
    public Button mButton;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable tick;

    /** Counts down from seconds, then shows text and enables the button again. */
    public void disable(final String text, final int seconds) {
        // Cancels a pending tick of an earlier countdown, so two countdowns never take turns on
        // one button.
        if (tick != null) handler.removeCallbacks(tick);
        tick = new Runnable() {
            int left = seconds;

            @Override
            public void run() {
                Button btn = mButton;
                // Example: seconds 3 shows "(3s)" at once, then "(2s)" and "(1s)" a second apart,
                // and restores the label three seconds after the call; seconds 0 restores it at
                // once.
                if (left > 0) {
                    if (btn != null) {
                        btn.setEnabled(false);
                        btn.setText(text + "(" + left + "s)");
                    }
                    left--;
                    handler.postDelayed(this, 1000);
                } else {
                    tick = null;
                    if (btn != null) {
                        btn.setText(text);
                        btn.setEnabled(true);
                    }
                }
            }
        };
        // On the main thread the first tick runs synchronously, so the button is already disabled
        // when disable returns; from other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            tick.run();
        } else {
            handler.post(tick);
        }
    }
}
