package com.ralvovio.framework.events;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named events. Listeners are called on the main thread; a listener subscribes once per name,
 * however often subscribe is called.
 */
public class Event {
    private static final Map<String, List<EventListener>> listeners = new ConcurrentHashMap<>();

    public static void subscribe(String name, EventListener<?> listener) {
        List<EventListener> list = listeners.get(name);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(name, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public static void unsubscribe(String name, EventListener<?> listener) {
        List<EventListener> list = listeners.get(name);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Publishes to the listeners of the name, if any; an event that nobody listens to is dropped.
     * The array keeps the arguments' own type, which typed listeners need.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> void optPublish(String name, T... args) {
        List<EventListener> list = listeners.get(name);
        if (list == null || list.isEmpty()) {
            return;
        }
        Runnable deliver = () -> {
            for (EventListener listener : list) {
                listener.onEvent(args);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            new Handler(Looper.getMainLooper()).post(deliver);
        }
    }
}
