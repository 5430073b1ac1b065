// Replacement for the ActionCable client library's error type: what a subscription's failed
// callback receives when the cable cannot be reached.
package com.hosopy.actioncable;

public class ActionCableException extends Exception {

    ActionCableException(Throwable cause) {
        super(cause);
    }
}
