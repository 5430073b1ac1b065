/*
 * Static helpers: a press animation for tappable views, scheduling and cancelling the BeaconJob
 * through JobScheduler, and a check for whether a package is installed. scheduleJob and
 * cancelAllJobs both get the scheduler from getJobScheduler, which picks the API-appropriate
 * lookup.
 */
package com.jalsatra.helpers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalsatra.beacon.BeaconJob;

import java.util.List;

public class Util {
    public static View.OnTouchListener linkTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Shrinks the view to 90% on press. It restores the size on both release and cancel,
            // so a gesture that leaves the view doesn't leave it shrunk.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                view.animate().scaleX(0.9f).scaleY(0.9f).start();
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                view.animate().scaleX(1f).scaleY(1f).start();
            }

            // Returning false leaves the event unconsumed, so the view's own click handling still
            // runs.
            return false;
        }
    };

    public static void scheduleJob(Context context) {
        ComponentName serviceName = new ComponentName(context, BeaconJob.class);

        // The job always uses id 0, so scheduling it again replaces any pending job with that id.
        JobInfo.Builder jBuilder = new JobInfo.Builder(0, serviceName);
        // The job runs no earlier than 30 s (30 * 1000 ms) and no later than 60 s after
        // scheduling.
        jBuilder.setMinimumLatency(30 * 1000);
        jBuilder.setOverrideDeadline(60 * 1000);
        // The battery-not-low constraint is only available from API 26, so older devices schedule
        // the job without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            jBuilder.setRequiresBatteryNotLow(true);
        }

        int result = getJobScheduler(context).schedule(jBuilder.build());
        if (result == JobScheduler.RESULT_SUCCESS) {
            Log.i("Util scheduleJob", "Job scheduled successfully!");
        } else {
            Log.e("Util scheduleJob", "Job schedule fail!");
        }
    }

    public static void cancelAllJobs(Context context) {
       // cancelAll drops every job this app has scheduled, not only the beacon job.
       getJobScheduler(context).cancelAll();
    }

    private static JobScheduler getJobScheduler(Context context) {
        // The class-based getSystemService overload exists from API 23. Older versions look the
        // service up by name and cast it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.getSystemService(JobScheduler.class) :
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static boolean isPackageExisted(Context c, String targetPackage){
        PackageManager pm=c.getPackageManager();
        // Scans every installed application with no flags and returns false when nothing matches,
        // including when the list is empty.
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }
}
