// Stand-in for Stripe's payment result listener (Stripe billing isn't run here). The app's
// completion provider reports through its own server instead, so nothing is called on it.
package com.stripe.android;

public interface PaymentResultListener {
}
