/*
 * Drives a repeating action through a Handler. The wrapping runnable calls the action, then
 * reposts itself after the interval only while running is true, so clearing the flag lets the
 * current run finish without scheduling another.
 */
package com.Lannevio.top.music;

import android.os.Handler;

/**
 * Runs an action every interval ms while running is set. Callers start it by posting runnable
 * and setting running, and stop it by removing runnable and clearing running.
 */
public class BlinkController {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    public BlinkController(final Runnable action) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (BlinkController.this.running) {
                    BlinkController.this.handler.postDelayed(this, BlinkController.this.interval);
                }
            }
        };
    }
}
