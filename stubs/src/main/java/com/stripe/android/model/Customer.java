// Stand-in for Stripe's Customer model (Stripe billing isn't run here), read from Stripe's
// customer JSON: id, default_source and sources.data.
package com.stripe.android.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads default_source and sources.data; unlike Stripe's Customer.fromJson, which gives null
 * unless object is "customer", this stub takes any JSON.
 */
public class Customer {
    private final String defaultSource;
    private final List<CustomerSource> sources = new ArrayList<>();

    private Customer(JSONObject json) {
        defaultSource = json.isNull("default_source") ? null : json.optString("default_source");
        JSONObject list = json.optJSONObject("sources");
        JSONArray data = list == null ? null : list.optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) {
            if (data.optJSONObject(i) != null) sources.add(new CustomerSource(data.optJSONObject(i)));
        }
    }

    public static Customer fromJson(JSONObject json) {
        return new Customer(json);
    }

    public List<CustomerSource> getSources() {
        return new ArrayList<>(sources);
    }

    public String getDefaultSource() {
        return defaultSource;
    }

    public CustomerSource getSourceById(String sourceId) {
        for (CustomerSource source : sources) {
            if (source.getId().equals(sourceId)) return source;
        }
        return null;
    }
}
