// Stand-in for Stripe's payment source interface (Stripe billing isn't run here).
package com.stripe.android.model;

public interface StripePaymentSource {
    String getId();
}
