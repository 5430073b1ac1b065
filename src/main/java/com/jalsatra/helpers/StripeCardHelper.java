/*
 * Turns a Stripe CustomerSource into a Card. It tries asCard first, then rebuilds a Card from the
 * source's nested card JSON, and returns null when neither is available.
 */
package com.jalsatra.helpers;

import com.stripe.android.model.Card;
import com.stripe.android.model.CustomerSource;

import org.json.JSONObject;

public class StripeCardHelper {

    public static Card convert(CustomerSource source) {
        if (source == null) return null;
        Card card = source.asCard();
        if (card != null) return card;
        //try to convert the source's card data into a Card
        JSONObject json = source.toJson().optJSONObject("card");
        if (json == null) return null;
        try {
            // If tagging fails, the exception is only printed and the untagged JSON still goes to
            // Card.fromJson.
            json.put("object", "card");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Card.fromJson(json);
    }

}
