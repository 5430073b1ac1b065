/*
 * Turns the HTTP client's raw byte callbacks into JSONObject callbacks and routes server error
 * messages. A success body is read first as a JSON array, wrapped under "data", and otherwise as a
 * JSON object. An error body first goes to the handleFailure hook. Next come two session errors
 * that act app-wide through MainActivity.self, and then onFailure(JSONObject). A missing or
 * unparseable body goes to the no-argument onFailure.
 */
package com.jalsatra.api;

import android.content.Intent;
import android.util.Log;

import com.ralvovio.framework.Config;
import com.ralvovio.framework.FD;
import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.models.User;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ResponseHandler extends com.ralvovio.framework.api.ResponseHandler {

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        JSONObject json;
        try {
            if (responseBody == null) {
                onFailure();
                return;
            }
            // The array is tried first: "[1,2]" becomes {"data":[1,2]}. "{"a":1}" fails that parse
            // and is read as an object; if both parses fail, the outer catch calls onFailure().
            try {
                json = new JSONObject();
                json.put("data", new JSONArray(new String(responseBody)));
            }
            catch (JSONException je){
                json = new JSONObject(new String(responseBody));
            }
            if (Config.apiLogRequest)
                Log.i("ResponseHandle", json.toString());
            onSuccess(json);
        } catch (JSONException e){
            onFailure();
            e.printStackTrace();
            return;
        }
    }

    /**
     * Subclasses return true to consume an error body before the built-in message checks and
     * onFailure(JSONObject) run.
     */
    public boolean handleFailure(JSONObject json){
        return false;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        JSONObject json;
        if (responseBody != null) {
            try {
                json = new JSONObject(new String(responseBody));
                if (Config.apiLogRequest)
                    Log.i("ResponseHandle", json.toString());

                if (handleFailure(json))
                    return;

                // A rejected public key logs the user out, opens AuthActivity and finishes
                // MainActivity; nothing happens when MainActivity.self is null.
                if (json.optString("message").equals("invalid_public_key")){
                    accessError();
                    return;
                }

                // Shows an alert, clears DB.currentVenue and switches the main activity to the
                // venues navigation graph.
                if (json.optString("message").equals("not_checked_in")){
                    notCheckInError();
                    return;
                }

                onFailure(json);

            } catch (JSONException je){
                onFailure();
                je.printStackTrace();
                return;
            }

        } else {
            // Without a body, as on a network error, both branches call onFailure(); the status
            // code does not change the outcome.
            if (statusCode == 0){
                onFailure();
            } else {
                onFailure();
            }

            error.printStackTrace();
        }
    }

    private void accessError(){
        FD.print("access Error");
        if (MainActivity.self == null) return;
        Log.i("logout", "logout from access error");
        User.logout();
        Intent intent = new Intent(MainActivity.self, AuthActivity.class);
        MainActivity.self.startActivity(intent);
        MainActivity.self.finish();
    }

    private void notCheckInError(){
        FD.print("Not check-in Error");
        if (MainActivity.self == null) return;
        new TextAlert(MainActivity.self, MainActivity.self.getString(R.string.checked_auth_automat), MainActivity.self.getString(R.string.checked_auth_automat_text));
        DB.currentVenue = null;
        MainActivity.self.changeGraph(R.id.nav_graph_venues);
    }
}
