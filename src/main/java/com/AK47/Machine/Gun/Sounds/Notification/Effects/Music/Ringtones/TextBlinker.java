package com.AK47.Machine.Gun.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Handler;

/**
 * Runs a task every interval on the main thread while running is set. The owner starts it by
 * posting runnable on handler and setting running.
 */
class TextBlinker
{
    volatile boolean running;
    final Handler handler = new Handler();
    final long interval = 500;
    final Runnable runnable;

    TextBlinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    // It reposts itself only while running is set, so clearing running ends the
                    // loop at the next tick.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Removing the callback also drops a tick that is already pending.
        handler.removeCallbacks(runnable);
    }
} // class TextBlinker
