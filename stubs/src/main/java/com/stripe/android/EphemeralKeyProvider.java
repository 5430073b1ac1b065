// Stand-in for Stripe's ephemeral key provider interface (Stripe billing isn't run here): the app's
// JalsatraAPI implements it by asking its server; the stand-in CustomerSession calls it to learn
// the customer.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
