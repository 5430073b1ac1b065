package com.ralvovio.framework.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.ralvovio.framework.Config;
import com.ralvovio.framework.FD;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns loopj's raw callbacks into JSON ones. A body that is a JSON array reaches onSuccess as
 * {"data": [...]}; a failure with a JSON object body reaches onFailure(JSONObject); any body that
 * is not JSON, or none, reaches onFailure().
 */
public abstract class ResponseHandler extends AsyncHttpResponseHandler {

    public abstract void onSuccess(JSONObject response);

    public abstract void onFailure(JSONObject response);

    public void onFailure() {
        FD.e("request failed without a JSON answer");
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        JSONObject json = parse(responseBody, true);
        if (json == null) {
            onFailure();
            return;
        }
        onSuccess(json);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        if (error != null) {
            error.printStackTrace();
        }
        JSONObject json = parse(responseBody, false);
        if (json == null) {
            onFailure();
            return;
        }
        onFailure(json);
    }

    /**
     * Returns null for no body, a body that is not JSON, or an array where none is allowed.
     */
    private static JSONObject parse(byte[] responseBody, boolean allowArray) {
        if (responseBody == null) {
            return null;
        }
        String body = new String(responseBody).trim();
        try {
            JSONObject json;
            if (body.startsWith("[")) {
                if (!allowArray) {
                    return null;
                }
                json = new JSONObject().put("data", new JSONArray(body));
            } else {
                json = new JSONObject(body);
            }
            if (Config.apiLogRequest) {
                Log.i("ResponseHandler", json.toString());
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
