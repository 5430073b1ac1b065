/*
 * Broadcast receiver whose onReceive only writes a fixed line under tag tweet and ignores the
 * intent.
 */
package com.jalsatra.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TwitterResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("tweet", "AAA");

    }

}
