// Stand-in for Stripe's payment session settings (Stripe billing isn't run here); the app sets
// none.
package com.stripe.android;

public class PaymentSessionConfig {

    private PaymentSessionConfig() {
    }

    public static class Builder {
        public PaymentSessionConfig build() {
            return new PaymentSessionConfig();
        }
    }
}
