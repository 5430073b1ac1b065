// Stand-in for Stripe's payment session data (Stripe billing isn't run here): the payment method
// selected for the customer (the customer's default source; none while unpaid).
package com.stripe.android;

public class PaymentSessionData {
    String selectedPaymentMethodId;

    PaymentSessionData() {
    }

    public String getSelectedPaymentMethodId() {
        return selectedPaymentMethodId;
    }
}
