// Stand-in for Stripe's source creation callback (Stripe billing isn't run here).
package com.stripe.android;

import com.stripe.android.model.Source;

public interface SourceCallback {
    void onSuccess(Source source);

    void onError(Exception error);
}
