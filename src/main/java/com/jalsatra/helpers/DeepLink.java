/*
 * Holds a link type and its payload, and acts on them when run. For the "share" type only, run
 * asks the API for the shared song using the payload. On success it builds a Song from the
 * response and shows it in a PickSongAlert on the stored activity. Any other type does nothing.
 */
package com.jalsatra.helpers;

import android.app.Activity;
import android.os.Bundle;

import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.api.SimpleResponseHandler;
import com.jalsatra.helpers.alerts.PickSongAlert;
import com.jalsatra.models.Song;

import org.json.JSONObject;

public class DeepLink {

    private Activity activity;
    private final String type;
    private final String data;

    public DeepLink(String type, String data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    /**
     * The activity is kept in a field because the response handler needs it once the request
     * completes.
     */
    public void run(Activity activity) {
        this.activity = activity;

        if (this.type.equals("share")) {
            JalsatraAPI.shareSong(this.data, shareResponse);
        }
    }

    ResponseHandler shareResponse = new SimpleResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            Song song = new Song(response);
            new PickSongAlert(activity, song);
        }
    };

    public static void handle(Bundle extras) {
    }
}
