// Stand-in for the Facebook SDK's Graph API response (Facebook can't be reached here): the
// answered object, or the error when the token is not the stand-in account's.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    final JSONObject object;
    final FacebookException error;

    GraphResponse(JSONObject object, FacebookException error) {
        this.object = object;
        this.error = error;
    }
}
