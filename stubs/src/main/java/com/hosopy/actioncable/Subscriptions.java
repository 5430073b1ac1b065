// Replacement for the ActionCable client library's subscription list of a Consumer: create()
// subscribes a channel (at once when the cable has welcomed us, else on the welcome), remove()
// unsubscribes it.
package com.hosopy.actioncable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Subscriptions {
    private final Consumer consumer;
    private final List<Subscription> list = new CopyOnWriteArrayList<>();

    Subscriptions(Consumer consumer) {
        this.consumer = consumer;
    }

    public Subscription create(Channel channel) {
        Subscription subscription = new Subscription(consumer, channel);
        consumer.add(list, subscription);
        return subscription;
    }

    public void remove(Subscription subscription) {
        if (list.remove(subscription)) {
            consumer.send("unsubscribe", subscription.getIdentifier(), null);
        }
    }

    List<Subscription> all() {
        return list;
    }

    /** A rejected subscription leaves the list, so it is not subscribed again on reconnection. */
    void reject(String identifier) {
        for (Subscription subscription : list) {
            if (subscription.getIdentifier().equals(identifier)) {
                list.remove(subscription);
                subscription.notifyRejected();
            }
        }
    }
}
