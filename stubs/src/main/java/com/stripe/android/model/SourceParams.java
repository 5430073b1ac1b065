// Stand-in for Stripe's source parameters (Stripe billing isn't run here): for a card, the data a
// card source keeps (brand, last4, expiry); the full number goes no further.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SourceParams {
    private final Card card;

    private SourceParams(Card card) {
        this.card = card;
    }

    public static SourceParams createCardParams(Card card) {
        return new SourceParams(card);
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", "card").put("card", card.sourceCardJson());
    }
}
