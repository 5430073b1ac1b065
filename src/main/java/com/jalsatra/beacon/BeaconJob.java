/*
 * Job service that runs one BLE scan per job run and reports what it found. onStartJob builds a
 * BLEService with the listener below. When the scan ends, the listener marks the job finished and
 * wraps the MAC addresses as a JSON array under "macs". For a logged-in user it then posts them to
 * the appearances endpoint, cancels all jobs and schedules a new one.
 */
package com.jalsatra.beacon;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.Util;
import com.jalsatra.models.User;

import io.sentry.Sentry;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconJob extends JobService {

    public static final String TAG = "job_beacon_tag";

    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        // Kept for the listener, which calls jobFinished later with these same parameters.
        this.jobParameters = jobParameters;

        Log.i("BeaconJob", "ok");

        new BLEService(getApplicationContext(), listener);

        // Returning true means the work goes on after this method returns. The listener finishes
        // this run and schedules the next job.
        return true;

    }

    BLEService.Listener listener = new BLEService.Listener() {
        @Override
        public void onDevicesFound(Set<String> devicesList) {

            Log.i("devices", devicesList.toString());
            // The job is marked finished before anything else, so the run is closed even when the
            // early returns below skip the upload.
            jobFinished(jobParameters, false);

            if(devicesList.size() == 0)
            {
                Log.i("devices", "empty");
                return;
            }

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

            Log.i("jsonObject", jsonObject.toString());

            // Like the empty-list return above, returning here skips both the upload and
            // scheduling the next job.
            if(User.getLogged() == null)
                return;

            JalsatraAPI.init(getApplicationContext());
            JalsatraAPI.appearances(jsonObject, appearancesResponse);

            Util.cancelAllJobs(getApplicationContext());
            Util.scheduleJob(getApplicationContext());



        }
    };

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }

    ResponseHandler appearancesResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject object) {
        }

        @Override
        public void onFailure(JSONObject object) {

        }
    };

}
