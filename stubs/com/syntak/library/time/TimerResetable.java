/*
 * Stand-in for time.TimerResetable of com.syntak.library, the maker's own library, which no
 * registry serves. Written from this project's calls: a one-shot timeout on the main thread.
 */
package com.syntak.library.time;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

public abstract class TimerResetable {
    private static int timers = 0;

    private final Handler handler;
    private final String tag;
    private final int timeout_ms;
    private final int timer_id;
    private long remaining_ms;
    private long started_at;
    private boolean running = false;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            synchronized (TimerResetable.this) {
                running = false;
                remaining_ms = timeout_ms;
            }
            Timeout(tag, timer_id);
        }
    };

    public TimerResetable(Context context, String tag, int timeout_ms) {
        handler = new Handler(context.getMainLooper());
        this.tag = tag;
        this.timeout_ms = timeout_ms;
        remaining_ms = timeout_ms;
        timer_id = ++timers;
    }

    /**
     * Called once, timeout_ms after start, unless paused or reset first.
     */
    public abstract void Timeout(String tag, int timer_id);

    /**
     * Runs the time that is left.
     */
    public synchronized void start() {
        if (running)
            return;
        running = true;
        started_at = SystemClock.uptimeMillis();
        handler.postDelayed(timeout, remaining_ms);
    }

    public synchronized void pause() {
        if (!running)
            return;
        running = false;
        handler.removeCallbacks(timeout);
        remaining_ms = Math.max(0, remaining_ms - (SystemClock.uptimeMillis() - started_at));
    }

    /**
     * Stops it and gives it the whole timeout again.
     */
    public synchronized TimerResetable resetTimer() {
        pause();
        remaining_ms = timeout_ms;
        return this;
    }

    public void stop() {
        resetTimer();
    }
}
