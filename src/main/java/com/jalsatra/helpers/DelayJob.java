package com.jalsatra.helpers;

import android.os.Handler;

import com.jalsatra.activities.MainActivity;

// Runs a job on the UI thread after a delay unless it is invalidated first.

public class DelayJob {
    /**
     * Checks the flag only when the delay expires, so invalidate has no effect once the job has
     * been handed to the UI thread.
     */
    Runnable runJob = new Runnable() {
        @Override
        public void run() {
            if (invalidated) {
                return;
            }

            MainActivity.self.runOnUiThread(job);
        }
    };

    private final Runnable job;
    private boolean invalidated;

    public DelayJob(Runnable runnable, long time) {
        job = runnable;
        // Handler() binds to the calling thread's looper, so the constructor must run on a thread
        // that has one.
        new Handler().postDelayed(runJob, time);
    }

    public void invalidate() {
        invalidated = true;
    }
}
