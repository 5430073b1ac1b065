// Stand-in for Stripe's payment completion provider (Stripe billing isn't run here): the app
// implements it and charges through its own server.
package com.stripe.android;

public interface PaymentCompletionProvider {
    void completePayment(PaymentSessionData data, PaymentResultListener listener);
}
