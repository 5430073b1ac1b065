/*
 * Broadcast receiver that starts BeaconService on platform level 18 or higher and does nothing on
 * older devices.
 */
package com.jalsatra.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class BeaconReceiver extends BroadcastReceiver {
    // Starts BeaconService when received
    public static final String ACTION = "com.codepath.example.servicesdemo.alarm";

    public static final int REQUEST_CODE = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {

        // BluetoothAdapter.startLeScan, which the scans started by the service use, first exists
        // at this level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            Intent i = new Intent(context, BeaconService.class);
            i.putExtra("foo", "bar");

            context.startService(i);

        }

    }
}
