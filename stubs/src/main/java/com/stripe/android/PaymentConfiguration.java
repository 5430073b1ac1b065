// Stand-in for Stripe's PaymentConfiguration (Stripe billing isn't run here): it only keeps the
// publishable key it is given; the stand-in uses no key.
package com.stripe.android;

public class PaymentConfiguration {
    static String publishableKey;

    public static void init(String publishableKey) {
        PaymentConfiguration.publishableKey = publishableKey;
    }
}
