/*
 * Intent service that, when handled, starts a chain of BLE scans on a Handler. Each run of task
 * creates a BLEService. That BLEService's listener sends the found MAC addresses under "macs" to
 * the appearances endpoint for a logged-in user, using API.simpleResponseHandler for the reply.
 * The task then reposts itself a minute later. The iteration field is shared across runs and caps
 * the chain.
 */
package com.jalsatra.beacon;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jalsatra.api.API;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.models.User;

import io.sentry.Sentry;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconService extends IntentService {





    public BeaconService() {
        super("BeaconService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Log.i("BeaconService", "Service running");

        handler.post(task);

    }

    private long iteration;

    /**
     * Created on the looper of the thread that constructs the service, so task runs there and not
     * on the intent worker thread.
     */
    Handler handler = new Handler();
    Runnable task = new Runnable() {

        public void run()
        {

            // Incremented before the check below: runs 1 to 14 repost, and run 15 ends the chain.
            iteration++;

            new BLEService(BeaconService.this.getApplicationContext(), listener);

            // Repeats the scan every minute, 15 times in total
            if (iteration < 15) {
                handler.postDelayed(this, 60000);

            }
        }
    };

    BLEService.Listener listener = new BLEService.Listener() {
        @Override
        public void onDevicesFound(Set<String> devicesList) {

            Log.i("devices", devicesList.toString());

            JSONArray macs = new JSONArray();
            {
                for (String mac : devicesList)
                    macs.put(mac);
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("macs", macs);
            } catch (Exception e){
                e.printStackTrace();
                Sentry.captureException(e);
            }

            if(User.getLogged() == null)
                return;

            JalsatraAPI.init(getApplicationContext());
            JalsatraAPI.appearances(jsonObject, API.simpleResponseHandler);

        }
    };
}
