// Stand-in for Stripe's CustomerSession (Stripe billing isn't run here). The customer is the one
// named in the ephemeral key that the app's key provider fetches from the app's server
// (associated_objects[type=customer].id). Unpaid, the customer has no cards and attaching one is
// refused; when a test has set Stripe.paid, card sources are attached, listed and removed in
// memory, the first one being the default. Results come on the main thread.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Customer;
import com.stripe.android.model.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerSession {

    public interface CustomerRetrievalListener {
        void onCustomerRetrieved(Customer customer);

        void onError(int errorCode, String errorMessage);
    }

    public interface SourceRetrievalListener {
        void onSourceRetrieved(Source source);

        void onError(int errorCode, String errorMessage);
    }

    static final String API_VERSION = "2019-05-16";

    /** Attached card sources by customer id, kept in memory. */
    private static final Map<String, List<JSONObject>> ATTACHED = new HashMap<>();
    private static CustomerSession instance;

    private interface CustomerTask {
        void run(String customerId);
    }

    private interface ErrorTask {
        void run(int errorCode, String errorMessage);
    }

    private final EphemeralKeyProvider keyProvider;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String customerId;
    private final List<CustomerTask> waiting = new ArrayList<>();
    private final List<ErrorTask> waitingErrors = new ArrayList<>();

    private CustomerSession(EphemeralKeyProvider keyProvider) {
        this.keyProvider = keyProvider;
    }

    public static void initCustomerSession(EphemeralKeyProvider keyProvider) {
        instance = new CustomerSession(keyProvider);
    }

    public static CustomerSession getInstance() {
        if (instance == null) throw new IllegalStateException("CustomerSession is not initialized");
        return instance;
    }

    public void retrieveCurrentCustomer(final CustomerRetrievalListener listener) {
        withCustomer(id -> listener.onCustomerRetrieved(customer(id)), listener::onError);
    }

    public void addCustomerSource(Context context, final String sourceId, final String sourceType,
                                  final SourceRetrievalListener listener) {
        withCustomer(id -> {
            JSONObject source = Stripe.SOURCES.get(sourceId);
            if (!Stripe.paid) {
                listener.onError(402, "Your card was refused.");
            } else if (source == null || !source.optString("type").equals(sourceType)) {
                listener.onError(404, "No such source: " + sourceId);
            } else {
                List<JSONObject> cards = cards(id);
                // Stripe attaches the source on its servers; here it joins the in-memory list, and
                // attaching the same id again adds nothing.
                if (find(cards, sourceId) == null) cards.add(source);
                listener.onSourceRetrieved(Source.fromJson(source));
            }
        }, listener::onError);
    }

    public void deleteCustomerSource(Context context, final String sourceId, final SourceRetrievalListener listener) {
        withCustomer(id -> {
            List<JSONObject> cards = cards(id);
            JSONObject source = find(cards, sourceId);
            if (source == null) {
                listener.onError(404, "No such source: " + sourceId);
            } else {
                cards.remove(source);
                listener.onSourceRetrieved(Source.fromJson(source));
            }
        }, listener::onError);
    }

    private static synchronized List<JSONObject> cards(String customerId) {
        List<JSONObject> cards = ATTACHED.get(customerId);
        if (cards == null) {
            cards = new ArrayList<>();
            ATTACHED.put(customerId, cards);
        }
        return cards;
    }

    private static JSONObject find(List<JSONObject> cards, String sourceId) {
        for (JSONObject card : cards) {
            if (card.optString("id").equals(sourceId)) return card;
        }
        return null;
    }

    /** Stripe's customer object: unpaid, with no sources. */
    private static Customer customer(String customerId) {
        // Unlike Stripe's CustomerSession, which retrieves the customer from Stripe's API, this
        // builds it in memory: unpaid, it has no cards and default_source is null; paid, the first
        // attached card is default_source.
        List<JSONObject> cards = Stripe.paid ? cards(customerId) : new ArrayList<JSONObject>();
        JSONObject json = new JSONObject();
        try {
            json.put("id", customerId);
            json.put("object", "customer");
            json.put("default_source", cards.isEmpty() ? JSONObject.NULL : cards.get(0).optString("id"));
            json.put("sources", new JSONObject().put("object", "list").put("data", new JSONArray(cards)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return Customer.fromJson(json);
    }

    /** Runs the task with the customer id, fetching the ephemeral key first when it is not known yet. */
    private void withCustomer(CustomerTask task, ErrorTask error) {
        if (customerId != null) {
            final String id = customerId;
            main.post(() -> task.run(id));
            return;
        }
        waiting.add(task);
        waitingErrors.add(error);
        if (waiting.size() > 1) return;
        // Only the first call that finds no customer id asks the key provider; later calls wait in
        // the lists, and all of them then get the id or the same error. The key alone gives the id
        // here, and no Stripe API call follows.
        keyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String rawKey) {
                String id = customerOf(rawKey);
                if (id == null) {
                    onKeyUpdateFailure(400, "The ephemeral key names no customer");
                    return;
                }
                customerId = id;
                List<CustomerTask> tasks = new ArrayList<>(waiting);
                waiting.clear();
                waitingErrors.clear();
                for (CustomerTask task : tasks) main.post(() -> task.run(id));
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                List<ErrorTask> errors = new ArrayList<>(waitingErrors);
                waiting.clear();
                waitingErrors.clear();
                for (ErrorTask error : errors) main.post(() -> error.run(responseCode, message));
            }
        });
    }

    private static String customerOf(String rawKey) {
        try {
            JSONArray objects = new JSONObject(rawKey).optJSONArray("associated_objects");
            for (int i = 0; objects != null && i < objects.length(); i++) {
                JSONObject object = objects.optJSONObject(i);
                if (object != null && "customer".equals(object.optString("type")) && !object.optString("id").isEmpty()) {
                    return object.optString("id");
                }
            }
        } catch (JSONException e) {
            return null;
        }
        return null;
    }
}
