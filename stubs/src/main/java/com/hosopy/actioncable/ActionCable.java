// Replacement for the ActionCable client library's entry point (com.hosopy.actioncable), written
// from the app's calls: it makes a Consumer for a cable URL.
package com.hosopy.actioncable;

import java.net.URI;

public class ActionCable {

    public static Consumer createConsumer(URI uri, Consumer.Options options) {
        return new Consumer(uri, options);
    }
}
