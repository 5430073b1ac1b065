// Stand-in for the Facebook SDK's Graph API request (Facebook can't be reached here): the "me"
// request answers the stand-in account's fields that were asked for ("fields" parameter; id and
// name by default; email only when that permission was granted), on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Unlike the SDK, which sends the request over the network and returns a
     * GraphRequestAsyncTask, this stub returns nothing and only posts a local lookup to the main
     * thread.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = me();
            if (callback != null) callback.onCompleted(response.object, response);
        });
    }

    private GraphResponse me() {
        if (accessToken == null || !FacebookActivity.ACCOUNT_TOKEN.equals(accessToken.getToken())) {
            return new GraphResponse(null, new FacebookException("Invalid OAuth access token."));
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                // Only id, name and email are answered here, and any other requested field is
                // dropped.
                switch (field.trim()) {
                    case "id":
                        me.put("id", FacebookActivity.ACCOUNT_ID);
                        break;
                    case "name":
                        me.put("name", FacebookActivity.ACCOUNT_NAME);
                        break;
                    case "email":
                        if (accessToken.permissions.contains("email")) me.put("email", FacebookActivity.ACCOUNT_EMAIL);
                        break;
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookException(e.getMessage()));
        }
        return new GraphResponse(me, null);
    }
}
