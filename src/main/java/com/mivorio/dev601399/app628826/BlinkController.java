/*
 * Repeats a given action every 500 ms on the main looper. The tick posts itself again after it
 * runs, so start and stop only add or remove that one runnable.
 */
package com.mivorio.dev601399.app628826;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use it
 * to blink the current time while paused.
 */
public class BlinkController {
    private static final long INTERVAL_MILLISECS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Posting again only after the action has run keeps a single tick pending at any
                // time.
                handler.postDelayed(this, INTERVAL_MILLISECS);
            }
        };
    }

    /**
     * Starts ticking; a running blink restarts.
     */
    public void start() {
        // Removing any pending tick first keeps two ticks from running side by side.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
