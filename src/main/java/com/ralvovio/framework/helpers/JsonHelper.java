package com.ralvovio.framework.helpers;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * A null value leaves its key out, as JSONObject.put does; a later part with the same key
     * replaces an earlier one.
     */
    public JSONObject build(SubJson... parts) {
        JSONObject json = new JSONObject();
        for (SubJson part : parts) {
            try {
                json.put(part.key, part.value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }
}
