// Replacement for the ActionCable client library's channel: the channel name and its params,
// which together make the subscription identifier, e.g. {"channel":"VenuesChannel","venue_id":12}.
package com.hosopy.actioncable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Channel {
    private final JsonObject params = new JsonObject();

    public Channel(String channel) {
        params.addProperty("channel", channel);
    }

    public void addParam(String key, Object value) {
        params.add(key, new Gson().toJsonTree(value));
    }

    /** The identifier is compact JSON; the server echoes it back as it was sent. */
    String toIdentifier() {
        return params.toString();
    }
}
