/*
 * Repeats a tick on the main thread every 500 ms. start() schedules the self-rescheduling Runnable
 * after one delay; each run calls the tick and then posts itself again. stop() removes whichever
 * post is pending, which ends the chain.
 */
package com.lanrivel;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main looper every 500 ms until stopped. */
class BlinkTimer
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkTimer(final Runnable tick)
    {
        loop = new Runnable() {
            @Override
            public void run()
            {
                tick.run();
                // Posting again only after the tick has returned keeps at most one post of loop in
                // the queue, so the single removeCallbacks in start() or stop() is enough to clear
                // it.
                handler.postDelayed(this, 500L);
            }
        };
    }

    /** Starts again from now; a pending tick is dropped first, so calls never stack. */
    void start()
    {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500L);
    }

    void stop()
    {
        handler.removeCallbacks(loop);
    }
}
