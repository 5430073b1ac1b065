// Stand-in for Stripe's Source model (Stripe billing isn't run here): a card source, as JSON
// {"id","object":"source","type":"card","card":{"brand","last4","exp_month","exp_year"}}.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Source implements StripePaymentSource {
    private final JSONObject json;

    private Source(JSONObject json) {
        this.json = json;
    }

    public static Source fromJson(JSONObject json) {
        return json == null ? null : new Source(copy(json));
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
