// Stand-in for Stripe's PaymentSession (Stripe billing isn't run here): init() loads the current
// customer through the CustomerSession (which asks the app's key provider) and reports the
// selected payment method; completePayment() hands over to the app's completion provider.
package com.stripe.android;

import android.app.Activity;

import com.stripe.android.model.Customer;

public class PaymentSession {

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }

    private final PaymentSessionData data = new PaymentSessionData();

    public PaymentSession(Activity activity) {
    }

    public void init(final PaymentSessionListener listener, PaymentSessionConfig config) {
        listener.onCommunicatingStateChanged(true);
        CustomerSession.getInstance().retrieveCurrentCustomer(new CustomerSession.CustomerRetrievalListener() {
            @Override
            public void onCustomerRetrieved(Customer customer) {
                data.selectedPaymentMethodId = customer.getDefaultSource();
                listener.onCommunicatingStateChanged(false);
                listener.onPaymentSessionDataChanged(data);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onCommunicatingStateChanged(false);
                listener.onError(errorCode, errorMessage);
            }
        });
    }

    public PaymentSessionData getPaymentSessionData() {
        return data;
    }

    public void completePayment(PaymentCompletionProvider provider) {
        provider.completePayment(data, new PaymentResultListener() {
        });
    }
}
