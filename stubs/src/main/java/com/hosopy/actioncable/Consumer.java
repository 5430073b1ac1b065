// Replacement for the ActionCable client library's Consumer: one cable connection speaking the
// ActionCable JSON protocol over OkHttp's WebSocket (welcome, ping, subscribe/unsubscribe,
// confirm_subscription/reject_subscription, messages by identifier, perform, disconnect), with
// reconnection and resubscription as the Options ask.
package com.hosopy.actioncable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class Consumer {

    /**
     * Only the two reconnection fields exist in this stub; the library's Options also carry query
     * parameters, headers, TLS and cookie settings, a client factory and the reconnection delays.
     */
    public static class Options {
        public boolean reconnection = false;
        public int reconnectionMaxAttempts = 30;
    }

    /** The server pings every few seconds; this long without any message means a stale connection. */
    private static final long STALE_MS = 10_000;
    private static final long FIRST_DELAY_MS = 500;
    private static final long MAX_DELAY_MS = 5_000;

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "actioncable-timer");
        thread.setDaemon(true);
        return thread;
    });

    private final URI uri;
    private final Options options;
    private final Subscriptions subscriptions = new Subscriptions(this);

    // Guarded by this.
    private WebSocket socket;
    private boolean opened;
    private boolean welcomed;
    private boolean wanted;
    private int attempts;
    private ScheduledFuture<?> monitor;

    private volatile long lastMessageAt;

    Consumer(URI uri, Options options) {
        this.uri = uri;
        this.options = options == null ? new Options() : options;
    }

    public Subscriptions getSubscriptions() {
        return subscriptions;
    }

    public void connect() {
        synchronized (this) {
            wanted = true;
        }
        open();
    }

    /** Closes the connection for good: no reconnection follows. */
    public void disconnect() {
        WebSocket ws;
        synchronized (this) {
            wanted = false;
            ws = socket;
        }
        if (ws != null) ws.close(1000, null);
    }

    private void open() {
        Request request = new Request.Builder().url(uri.toString()).build();
        synchronized (this) {
            if (!wanted || socket != null) return;
            opened = false;
            welcomed = false;
            socket = CLIENT.newWebSocket(request, new Listener());
        }
    }

    /** Adds and subscribes under one lock, so a welcome arriving meanwhile subscribes it once. */
    synchronized void add(List<Subscription> list, Subscription subscription) {
        list.add(subscription);
        send("subscribe", subscription.getIdentifier(), null);
    }

    /** Sends a command once the server has welcomed this connection; before that it is dropped. */
    synchronized boolean send(String command, String identifier, String data) {
        if (socket == null || !welcomed) return false;
        JsonObject message = new JsonObject();
        message.addProperty("command", command);
        message.addProperty("identifier", identifier);
        if (data != null) message.addProperty("data", data);
        return socket.send(message.toString());
    }

    private void handle(WebSocket ws, String text) {
        JsonObject message;
        try {
            message = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String type = string(message.get("type"));
        String identifier = string(message.get("identifier"));
        if ("welcome".equals(type)) {
            List<Subscription> all;
            synchronized (this) {
                welcomed = true;
                attempts = 0;
                all = new ArrayList<>(subscriptions.all());
                for (Subscription subscription : all) {
                    send("subscribe", subscription.getIdentifier(), null);
                }
            }
        } else if ("ping".equals(type)) {
            // Only keeps the connection fresh (lastMessageAt).
        } else if ("disconnect".equals(type)) {
            JsonElement reconnect = message.get("reconnect");
            if (reconnect != null && reconnect.isJsonPrimitive() && !reconnect.getAsBoolean()) {
                synchronized (this) {
                    wanted = false;
                }
            }
            ws.close(1000, null);
        } else if ("confirm_subscription".equals(type)) {
            for (Subscription subscription : subscriptions.all()) {
                if (subscription.getIdentifier().equals(identifier)) subscription.notifyConnected();
            }
        } else if ("reject_subscription".equals(type)) {
            subscriptions.reject(identifier);
        } else if (identifier != null && message.has("message")) {
            for (Subscription subscription : subscriptions.all()) {
                if (subscription.getIdentifier().equals(identifier)) subscription.notifyReceived(message.get("message"));
            }
        }
    }

    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    /** The socket is gone: tell each subscription, then try again if the options allow. */
    private void lost(WebSocket ws, Throwable error) {
        boolean wasOpen;
        synchronized (this) {
            if (ws != socket) return;
            socket = null;
            wasOpen = opened;
            opened = false;
            welcomed = false;
            if (monitor != null) monitor.cancel(false);
            monitor = null;
        }
        for (Subscription subscription : subscriptions.all()) {
            if (wasOpen) {
                subscription.notifyDisconnected();
            } else {
                subscription.notifyFailed(new ActionCableException(error != null ? error : new IOException("connection closed")));
            }
        }
        long delay;
        synchronized (this) {
            if (!wanted || !options.reconnection || attempts >= options.reconnectionMaxAttempts) return;
            attempts++;
            // The wait is fixed here, unlike in the library, which takes the first and largest
            // delays from reconnectionDelay and reconnectionDelayMax in Options. It starts at 500
            // ms and doubles with each attempt up to 5 s, so attempt 3 waits 2000 ms and attempt 5
            // onward waits 5000 ms.
            delay = Math.min(FIRST_DELAY_MS << Math.min(attempts - 1, 4), MAX_DELAY_MS);
        }
        TIMER.schedule(this::open, delay, TimeUnit.MILLISECONDS);
    }

    private void checkStale() {
        WebSocket stale = null;
        synchronized (this) {
            if (socket != null && opened && System.currentTimeMillis() - lastMessageAt > STALE_MS) {
                stale = socket;
            }
        }
        // Cancelling reports a failure to the listener, which reconnects.
        if (stale != null) stale.cancel();
    }

    private final class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket ws, Response response) {
            lastMessageAt = System.currentTimeMillis();
            synchronized (Consumer.this) {
                if (ws != socket) return;
                opened = true;
                monitor = TIMER.scheduleWithFixedDelay(Consumer.this::checkStale, 1, 1, TimeUnit.SECONDS);
            }
        }

        @Override
        public void onMessage(WebSocket ws, String text) {
            synchronized (Consumer.this) {
                if (ws != socket) return;
            }
            lastMessageAt = System.currentTimeMillis();
            handle(ws, text);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            ws.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket ws, int code, String reason) {
            lost(ws, null);
        }

        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            lost(ws, t);
        }
    }
}
