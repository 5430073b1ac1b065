// Stand-in for Stripe's CustomerSource model (Stripe billing isn't run here): one of a customer's
// sources, kept as its JSON. asCard() answers only for card objects; a card source carries its
// card data under "card" (see toJson()).
package com.stripe.android.model;

import org.json.JSONObject;

public class CustomerSource implements StripePaymentSource {
    private final JSONObject json;

    CustomerSource(JSONObject json) {
        this.json = json;
    }

    @Override
    public String getId() {
        return json.optString("id");
    }

    public Card asCard() {
        return "card".equals(json.optString("object")) ? Card.fromJson(json) : null;
    }

    public JSONObject toJson() {
        return Source.copy(json);
    }
}
