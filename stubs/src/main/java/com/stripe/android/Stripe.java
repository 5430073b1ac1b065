// Stand-in for Stripe's API client (Stripe billing isn't run here). It answers unpaid: a card is
// refused through the error callback. Only test code may set `paid`; then a card becomes a card
// source kept in memory (id "src_standin_<n>"), which the CustomerSession can attach.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class Stripe {
    /** Unpaid unless a test sets it: no code of the app sets it. */
    public static volatile boolean paid = false;

    static final Map<String, JSONObject> SOURCES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Handler main = new Handler(Looper.getMainLooper());

    public Stripe(Context context, String publishableKey) {
    }

    public void createSource(final SourceParams params, final SourceCallback callback) {
        main.post(() -> {
            if (!paid) {
                callback.onError(new Exception("Your card was refused."));
                return;
            }
            try {
                JSONObject source = params.toJson();
                String id = "src_standin_" + NEXT_ID.incrementAndGet();
                source.put("id", id);
                source.put("object", "source");
                SOURCES.put(id, source);
                callback.onSuccess(Source.fromJson(source));
            } catch (JSONException e) {
                callback.onError(e);
            }
        });
    }
}
