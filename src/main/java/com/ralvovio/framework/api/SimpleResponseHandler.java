/*
 * Supplies a default failure handler that shows a generic toast and logs the failing response.
 */
package com.ralvovio.framework.api;

import com.ralvovio.framework.FD;

import org.json.JSONObject;

public abstract class SimpleResponseHandler extends ResponseHandler {

    @Override
    public void onFailure(JSONObject response) {
        FD.toast("Something went wront");
        FD.e(response);
    }
}
