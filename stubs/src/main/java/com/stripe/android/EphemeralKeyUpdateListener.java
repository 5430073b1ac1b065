// Stand-in for Stripe's ephemeral key listener (Stripe billing isn't run here).
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String rawKey);

    void onKeyUpdateFailure(int responseCode, String message);
}
