package com.ralvovio.framework.events;

/**
 * Receives the arguments of each event published under the name it subscribed to.
 */
public interface EventListener<T> {
    @SuppressWarnings("unchecked")
    void onEvent(T... args);
}
