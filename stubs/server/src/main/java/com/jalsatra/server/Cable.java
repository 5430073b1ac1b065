// Replacement for the app's own server, which can't be had here: ActionCable at /cable?token=<cable token>
// (welcome, pings, subscribe with confirm or reject, channel messages), with UsersChannel (credits) and
// VenuesChannel (vote_up / vote_down in; vote, playback_created, playback_deleted and progress out).
package com.jalsatra.server;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONObject;

public final class Cable {
    private final Store store;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();

    Cable(Store store) {
        this.store = store;
        // The client counts a connection as stale after 6 s without a ping.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            JSONObject ping = new JSONObject().put("type", "ping").put("message", Store.now() / 1000);
            for (Conn c : conns) c.send(ping);
        }, 3, 3, TimeUnit.SECONDS);
    }

    Conn connect(String token) {
        synchronized (store) {
            Store.Session session = token == null ? null : store.byCableToken(token);
            return new Conn(session == null ? null : session.userId());
        }
    }

    void toUser(int userId, JSONObject payload) {
        for (Conn c : conns)
            if (c.userId == userId) c.deliver("UsersChannel", null, payload);
    }

    void toVenue(long venueId, JSONObject payload) {
        for (Conn c : conns) c.deliver("VenuesChannel", venueId, payload);
    }

    public final class Conn implements Session.Listener.AutoDemanding {
        final Integer userId;
        /** Subscriptions by their identifier string, echoed back exactly as the client sent it. */
        final Map<String, JSONObject> subscriptions = new ConcurrentHashMap<>();
        private Session session;

        Conn(Integer userId) {
            this.userId = userId;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            if (userId == null) {
                send(new JSONObject().put("type", "disconnect").put("reason", "unauthorized").put("reconnect", false));
                session.close(1008, "unauthorized", Callback.NOOP);
                return;
            }
            conns.add(this);
            send(new JSONObject().put("type", "welcome"));
        }

        @Override
        public void onWebSocketText(String text) {
            try {
                JSONObject m = new JSONObject(text);
                String id = m.optString("identifier");
                JSONObject identifier = new JSONObject(id);
                String channel = identifier.optString("channel");
                switch (m.optString("command")) {
                    case "subscribe" -> {
                        // A channel name other than these two gets reject_subscription here,
                        // whereas ActionCable sends no reply to a subscribe whose channel class it
                        // cannot find and only logs the error.
                        boolean ok = channel.equals("UsersChannel")
                                || channel.equals("VenuesChannel") && store.venues.containsKey(identifier.optLong("venue_id"));
                        if (ok) subscriptions.put(id, identifier);
                        send(new JSONObject().put("identifier", id).put("type", ok ? "confirm_subscription" : "reject_subscription"));
                    }
                    case "unsubscribe" -> subscriptions.remove(id);
                    case "message" -> {
                        String action = new JSONObject(m.optString("data")).optString("action");
                        if (!subscriptions.containsKey(id) || !channel.equals("VenuesChannel") || !action.matches("vote_(up|down)")) return;
                        synchronized (store) {
                            store.vote(store.users.get(userId), identifier.optLong("venue_id"),
                                    new JSONObject(m.optString("data")).optInt("playback_id"), action.equals("vote_up") ? 1 : -1);
                        }
                    }
                    default -> { }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            conns.remove(this);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            conns.remove(this);
        }

        void deliver(String channel, Long venueId, JSONObject payload) {
            subscriptions.forEach((id, identifier) -> {
                if (identifier.optString("channel").equals(channel) && (venueId == null || identifier.optLong("venue_id") == venueId))
                    send(new JSONObject().put("identifier", id).put("message", payload));
            });
        }

        synchronized void send(JSONObject message) {
            if (session != null && session.isOpen()) session.sendText(message.toString(), Callback.NOOP);
        }
    }
}
