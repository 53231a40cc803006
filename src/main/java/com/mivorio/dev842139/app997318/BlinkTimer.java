/*
 * Runs a task every intervalMillis, 500 ms by default, on the Handler of the thread that built the
 * timer, until stop removes the pending tick.
 */
package com.mivorio.dev842139.app997318;

import android.os.Handler;

public final class BlinkTimer {
    Runnable task;
    Runnable tick;
    Handler handler;
    int intervalMillis = 500;
    private boolean running;

    public BlinkTimer(Runnable runnable) {
        this.task = runnable;
        tick = new Runnable() {
            @Override
            public final void run() {
                // A null task ends the cycle, since the tick is not posted again.
                if (task == null) {
                    return;
                }
                task.run();
                handler.postDelayed(tick, intervalMillis);
            }
        };
        handler = new Handler();
    }


    public final void start(){
        // The running flag keeps a second start from posting a second, parallel chain of ticks.
        if (running) {
            return;
        }
        handler.postDelayed(tick, intervalMillis);
        running = true;
    }

    public final void stop(){
        handler.removeCallbacks(tick);
        running = false;
    }
}
