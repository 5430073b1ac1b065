// Replacement for the ActionCable client library's subscription: one channel subscribed over a
// Consumer, with the app's callbacks and perform(). Callbacks run on the socket's reader thread;
// the app's callers hand off to the main thread themselves (LiveData.postValue).
package com.hosopy.actioncable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class Subscription {

    public interface ConnectedCallback {
        void call();
    }

    public interface RejectedCallback {
        void call();
    }

    public interface ReceivedCallback {
        void call(JsonElement data);
    }

    public interface DisconnectedCallback {
        void call();
    }

    public interface FailedCallback {
        void call(ActionCableException e);
    }

    private final Consumer consumer;
    private final String identifier;
    private volatile ConnectedCallback connected;
    private volatile RejectedCallback rejected;
    private volatile ReceivedCallback received;
    private volatile DisconnectedCallback disconnected;
    private volatile FailedCallback failed;
    /** Set by confirm_subscription, cleared when the connection goes. */
    private boolean confirmed;

    Subscription(Consumer consumer, Channel channel) {
        this.consumer = consumer;
        this.identifier = channel.toIdentifier();
    }

    String getIdentifier() {
        return identifier;
    }

    public Subscription onConnected(ConnectedCallback callback) {
        boolean late;
        synchronized (this) {
            connected = callback;
            late = confirmed;
        }
        // A confirmation that came in before the callback was set is still reported.
        if (late && callback != null) callback.call();
        return this;
    }

    public Subscription onRejected(RejectedCallback callback) {
        rejected = callback;
        return this;
    }

    public Subscription onReceived(ReceivedCallback callback) {
        received = callback;
        return this;
    }

    public Subscription onDisconnected(DisconnectedCallback callback) {
        disconnected = callback;
        return this;
    }

    public Subscription onFailed(FailedCallback callback) {
        failed = callback;
        return this;
    }

    /** Sends {"command":"message"} whose data is params plus "action"; dropped when not connected. */
    public void perform(String action, JsonObject params) {
        JsonObject data = params == null ? new JsonObject() : params.deepCopy();
        data.addProperty("action", action);
        consumer.send("message", identifier, data.toString());
    }

    void notifyConnected() {
        ConnectedCallback callback;
        synchronized (this) {
            confirmed = true;
            callback = connected;
        }
        if (callback != null) callback.call();
    }

    void notifyRejected() {
        RejectedCallback callback = rejected;
        if (callback != null) callback.call();
    }

    void notifyReceived(JsonElement data) {
        ReceivedCallback callback = received;
        if (callback != null) callback.call(data);
    }

    void notifyDisconnected() {
        synchronized (this) {
            confirmed = false;
        }
        DisconnectedCallback callback = disconnected;
        if (callback != null) callback.call();
    }

    void notifyFailed(ActionCableException e) {
        synchronized (this) {
            confirmed = false;
        }
        FailedCallback callback = failed;
        if (callback != null) callback.call(e);
    }
}
