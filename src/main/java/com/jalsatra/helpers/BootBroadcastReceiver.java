/*
 * On any broadcast it receives, schedules the app's job through Util.scheduleJob on API 21
 * (Lollipop) or newer, and on older versions only logs.
 */
package com.jalsatra.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Scheduling is gated to API 21 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e("ScheduleBeaconJob", "Scheduled");
            Util.scheduleJob(context);
        } else {
            Log.e("ScheduleBeaconJob", "Android level is too low");
        }
    }
}
