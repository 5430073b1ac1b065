// Replacement for the app's own server, which can't be had here: the in-memory state, seeded from
// seed.json, with its rules (coins, queues and votes, the playback clock) and the JSON the app reads.
package com.jalsatra.server;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.jalsatra.server.Main.Fail;

final class Store {
    static final String BASE = "https://app.localhost";
    static final int ADD_COST = 10, PLAY_COST = 30, MAX_VOTES = 10, PER_PAGE = 10;

    static final class User {
        int id, coins, freeAdds, freePlays, blocked, checkins, playnows, adds, votes, picks, visits;
        String email = "", name = "", password, facebookId, imageUrl = "", wallet = "", code;
        long updatedAt = System.currentTimeMillis();
        boolean dedications = true, deletionRequested, byBeacon;
        Long venueId;
        final List<String> favorites = new ArrayList<>(), recent = new ArrayList<>(), fcmTokens = new ArrayList<>();
        final List<Activity> activities = new ArrayList<>();
    }

    static final class Venue {
        long id;
        JSONObject data;
        boolean online, beta;
        final Set<Integer> banned = new LinkedHashSet<>();
        final List<String> beacons = new ArrayList<>();
        final List<Long> rotation = new ArrayList<>();
        int rotationIndex;
        Playback current;
        final List<Playback> queue = new ArrayList<>();
        final Map<String, LinkedHashSet<Integer>> picks = new LinkedHashMap<>();
    }

    static final class Playback {
        int id, orderIndex;
        JSONObject song;
        Integer premiumBy, dedicatedTo;
        final Map<Integer, Integer> votes = new LinkedHashMap<>();
        int votesCount;
        long lastVoteAt, startedAt;
    }

    record Activity(int id, String songId, String action, int[] quantity) {}
    record Session(String publicKey, String privateKey, String cableToken, int userId) {}
    record Notification(int id, int userId, String title, String body, String type, Object recordId, String imageUrl,
                        boolean[] invitation, long createdAt, boolean[] read) {}
    record Friendship(int from, int to, boolean[] accepted) {}
    record Charge(int id, int userId, long planId, String stripeId, double price, int votes, String status, long createdAt) {}

    final JSONObject seed;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Long, Venue> venues = new LinkedHashMap<>();
    final Map<String, JSONObject> songs = new LinkedHashMap<>();
    final Map<Long, JSONObject> songsByExternal = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Integer> resetTokens = new HashMap<>();
    final Map<String, String> shares = new HashMap<>();
    final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    final List<Friendship> friendships = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();
    final List<Charge> charges = new ArrayList<>();
    final List<JSONObject> appearances = new ArrayList<>();
    final AtomicInteger ids = new AtomicInteger(1000);
    final SecureRandom random = new SecureRandom();
    Cable cable;

    static JSONObject loadSeed(String file) throws Exception {
        if (file != null) return new JSONObject(Files.readString(Path.of(file)));
        try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    Store(JSONObject seed) {
        this.seed = seed;
        for (Object o : seed.getJSONArray("songs")) {
            JSONObject s = (JSONObject) o;
            songs.put(s.optString("id"), s);
            songsByExternal.put(s.getLong("external_id"), s);
        }
        for (Object o : seed.getJSONArray("venues")) {
            JSONObject d = (JSONObject) o;
            Venue v = new Venue();
            v.id = d.getLong("id");
            v.data = d;
            v.online = d.optBoolean("online");
            v.beta = d.optBoolean("beta");
            d.optJSONArray("banned", new JSONArray()).forEach(b -> v.banned.add((Integer) b));
            d.optJSONArray("beacons", new JSONArray()).forEach(b -> v.beacons.add(b.toString().toUpperCase(Locale.US)));
            d.optJSONArray("rotation", new JSONArray()).forEach(r -> v.rotation.add(((Number) r).longValue()));
            venues.put(v.id, v);
        }
        for (Object o : seed.getJSONArray("users")) {
            JSONObject d = (JSONObject) o;
            User u = new User();
            u.id = d.getInt("id");
            u.email = d.getString("email");
            u.name = d.getString("name");
            u.password = d.optString("password", null);
            u.imageUrl = d.optString("image_url");
            u.coins = d.optInt("available_coins");
            u.dedications = d.optBoolean("can_dedicate", true);
            u.code = "u" + u.id;
            if (d.has("venue_id")) u.venueId = d.getLong("venue_id");
            users.put(u.id, u);
        }
        // Each online venue starts playing; seeded suggestions go through the same rule as the app's pick calls.
        for (Venue v : venues.values()) {
            if (v.online) advance(v);
            for (Object pick : v.data.optJSONArray("picks", new JSONArray())) {
                try {
                    pick(users.get(((JSONArray) pick).getInt(0)), v.id, ((JSONArray) pick).getLong(1));
                } catch (Fail f) {
                    throw new IllegalStateException("seed pick " + pick + ": " + f.getMessage());
                }
            }
        }
    }

    // ---- helpers ----

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long now() {
        return System.currentTimeMillis();
    }

    User user(long id) throws Fail {
        User u = users.get((int) id);
        if (u == null || u.deletionRequested) throw new Fail(404, "user_not_found");
        return u;
    }

    Venue venue(long id) throws Fail {
        Venue v = venues.get(id);
        if (v == null) throw new Fail(404, "venue_not_found");
        return v;
    }

    JSONObject song(String id) throws Fail {
        JSONObject s = songs.get(id);
        if (s == null) throw new Fail(404, "song_not_found");
        return s;
    }

    Session login(User u) {
        Session s = new Session(token(16), token(32), token(16), u.id);
        sessions.put(s.publicKey(), s);
        return s;
    }

    Session byCableToken(String token) {
        for (Session s : sessions.values()) if (s.cableToken().equals(token)) return s;
        return null;
    }

    void notify(User to, String title, String body, String type, Object recordId, String image, boolean invitation) {
        notifications.add(new Notification(ids.incrementAndGet(), to.id, title, body, type, recordId, image,
                new boolean[]{invitation}, now(), new boolean[]{false}));
    }

    void activity(User u, JSONObject song, String action) {
        String id = song.optString("id");
        if (!u.activities.isEmpty()) {
            Activity last = u.activities.get(u.activities.size() - 1);
            if (last.songId().equals(id) && last.action().equals(action)) {
                last.quantity()[0]++;
                return;
            }
        }
        u.activities.add(new Activity(ids.incrementAndGet(), id, action, new int[]{1}));
    }

    void reward(User u, String what, int coins) {
        if (coins <= 0) return;
        u.coins += coins;
        notify(u, "Reward", "You earned " + coins + (coins == 1 ? " coin for " : " coins for ") + what + ".", "reward", u.id, "", false);
        credits(u);
    }

    void credits(User u) {
        if (cable != null) cable.toUser(u.id, new JSONObject().put("type", "credits").put("available_coins", u.coins)
                .put("add_to_queue", u.freeAdds).put("playnow", u.freePlays).put("blocked_coins", u.blocked));
    }

    int friendship(User viewer, User other) {
        for (Friendship f : friendships) {
            if (f.from() == viewer.id && f.to() == other.id) return f.accepted()[0] ? 3 : 1;
            if (f.to() == viewer.id && f.from() == other.id) return f.accepted()[0] ? 3 : 2;
        }
        return 0;
    }

    List<User> friendsOf(User u) {
        List<User> list = new ArrayList<>();
        for (Friendship f : friendships)
            if (f.accepted()[0] && (f.from() == u.id || f.to() == u.id)) list.add(users.get(f.from() == u.id ? f.to() : f.from()));
        return list;
    }

    // ---- JSON the app reads ----

    JSONObject nested(User u) {
        return new JSONObject().put("id", u.id).put("name", u.name).put("image_url", u.imageUrl).put("updated_at", String.valueOf(u.updatedAt));
    }

    JSONObject userJson(User u, User viewer) {
        JSONObject j = nested(u).put("checkins_count", u.checkins).put("playnow_count", u.playnows)
                .put("add_to_queue_count", u.adds).put("votes_count", u.votes).put("friends_count", friendsOf(u).size())
                .put("picks_count", u.picks).put("visits_count", u.visits).put("friendship_status", friendship(viewer, u))
                .put("can_dedicate", u != viewer && u.dedications);
        if (u == viewer) {
            j.put("email", u.email).put("wallet", u.wallet).put("invitation_link", BASE + "/invitations/" + u.code)
                    .put("available_coins", u.coins).put("add_to_queue", u.freeAdds).put("playnow", u.freePlays).put("blocked_coins", u.blocked);
        }
        return j;
    }

    static JSONObject songJson(JSONObject song) {
        return new JSONObject(song, JSONObject.getNames(song));
    }

    JSONArray songsJson(List<String> ids) {
        JSONArray a = new JSONArray();
        for (String id : ids) if (songs.containsKey(id)) a.put(songJson(songs.get(id)));
        return a;
    }

    JSONObject playbackJson(Playback p, User viewer) {
        JSONObject j = songJson(p.song).put("playback_id", p.id).put("order_index", p.orderIndex)
                .put("votes_count", p.votesCount).put("used_votes", p.votes.getOrDefault(viewer == null ? -1 : viewer.id, 0))
                .put("last_vote_at", p.lastVoteAt);
        if (p.premiumBy != null) {
            j.put("premium_by", nested(users.get(p.premiumBy)));
        } else {
            JSONArray voters = new JSONArray();
            p.votes.forEach((uid, n) -> { if (n > 0) voters.put(nested(users.get(uid))); });
            j.put("votes_users", voters);
        }
        return j;
    }

    JSONObject venueJson(Venue v, double[] position) {
        JSONObject j = new JSONObject(v.data, "id", "name", "address", "city", "image_url", "lat", "lng")
                .put("online", v.online).put("beta", v.beta);
        if (position != null) j.put("distance", Math.round(distance(position, v) * 10) / 10.0);
        return j;
    }

    static double distance(double[] p, Venue v) {
        double lat1 = Math.toRadians(p[0]), lat2 = Math.toRadians(v.data.getDouble("lat"));
        double dLat = lat2 - lat1, dLng = Math.toRadians(v.data.getDouble("lng") - p[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    JSONObject notificationJson(Notification n) {
        return new JSONObject().put("id", n.id()).put("title", n.title()).put("body", n.body()).put("record_type", n.type())
                .put("record_id", n.recordId()).put("image_url", n.imageUrl()).put("invitation_available", n.invitation()[0])
                .put("created_at", date(n.createdAt()));
    }

    // ---- check-in ----

    void checkIn(User u, Venue v, boolean byBeacon) throws Fail {
        if (v.banned.contains(u.id)) throw new Fail(403, "user_banned");
        if (!v.online && !v.beta) throw new Fail(422, "venue_offline");
        if (Long.valueOf(v.id).equals(u.venueId)) return;
        u.venueId = v.id;
        u.byBeacon = byBeacon;
        u.checkins++;
        u.visits++;
        String name = v.data.optString("name");
        for (User f : friendsOf(u)) notify(f, "Check-in", u.name + " checked in at " + name + ".", "checkin", u.id, u.imageUrl, false);
        reward(u, "checking in at " + name, seed.getJSONObject("rewards").optInt("checkin"));
    }

    Venue checkedIn(User u, long venueId) throws Fail {
        Venue v = venue(venueId);
        if (!Long.valueOf(venueId).equals(u.venueId)) throw new Fail(403, "not_checked_in");
        return v;
    }

    // ---- queue, picks, votes ----

    /** The order the app sorts a queue in (premium first, then votes, then earliest vote or order). */
    static String sortKey(Playback p) {
        long order = 9999999999L - (p.lastVoteAt > 0 ? p.lastVoteAt : p.orderIndex);
        return String.format(Locale.US, "%s%03d%010d", p.premiumBy != null ? "2" : "1", Math.max(p.votesCount, 0), order);
    }

    List<Playback> playlist(Venue v) {
        List<Playback> list = new ArrayList<>(v.queue);
        list.sort(Comparator.comparing(Store::sortKey).reversed());
        if (v.current != null) list.add(0, v.current);
        return list;
    }

    Playback enqueue(Venue v, long externalId, Integer premiumBy, int orderIndex) throws Fail {
        JSONObject song = songsByExternal.get(externalId);
        if (song == null) throw new Fail(404, "song_not_found");
        for (Playback p : playlist(v))
            if (p.song == song) throw new Fail(409, "already_in_playlist");
        Playback p = new Playback();
        p.id = ids.incrementAndGet();
        p.song = song;
        p.premiumBy = premiumBy;
        p.orderIndex = orderIndex;
        return p;
    }

    void created(Venue v, Playback p, User u) {
        v.queue.add(p);
        if (cable != null) cable.toVenue(v.id, new JSONObject().put("type", "playback_created").put("song", playbackJson(p, null)));
        if (v.current == null && v.online) advance(v);
        credits(u);
    }

    JSONObject pick(User u, long venueId, long externalId) throws Fail {
        Venue v = checkedIn(u, venueId);
        Playback p = enqueue(v, externalId, null, ids.incrementAndGet());
        if (u.coins < 1) throw new Fail(402, "not_enough_coins");
        String songId = p.song.optString("id");
        LinkedHashSet<Integer> pickers = v.picks.containsKey(songId) ? v.picks.remove(songId) : new LinkedHashSet<>();
        pickers.add(u.id);
        v.picks.put(songId, pickers);
        u.picks++;
        activity(u, p.song, "pick");
        for (User f : friendsOf(u))
            notify(f, "Suggestion", u.name + " suggested " + p.song.optString("title") + " at " + v.data.optString("name") + ".", "pick", songId, p.song.optString("cover_url"), false);
        castVote(u, p, 1);
        created(v, p, u);
        return new JSONObject().put("message", "song_picked").put("song", playbackJson(p, u));
    }

    JSONObject add(User u, long venueId, long externalId, boolean playNow, Long dedicatedTo) throws Fail {
        Venue v = checkedIn(u, venueId);
        User target = dedicatedTo == null ? null : user(dedicatedTo);
        if (target != null && (target == u || !target.dedications)) throw new Fail(403, "cant_dedicate");
        int seq = ids.incrementAndGet();
        Playback p = enqueue(v, externalId, u.id, playNow ? 1_000_000 - seq : 1_000_000 + seq);
        int cost = playNow ? PLAY_COST : ADD_COST;
        if (playNow && u.freePlays > 0) u.freePlays--;
        else if (!playNow && u.freeAdds > 0) u.freeAdds--;
        else if (u.coins >= cost) u.coins -= cost;
        else throw new Fail(402, "not_enough_coins");
        if (playNow) u.playnows++;
        else u.adds++;
        activity(u, p.song, playNow ? "playnow" : "add_to_queue");
        if (target != null) {
            p.dedicatedTo = target.id;
            notify(target, "Dedication", u.name + " dedicated " + p.song.optString("title") + " to you at " + v.data.optString("name") + ".",
                    "playback", p.song.optString("id"), p.song.optString("cover_url"), false);
        }
        created(v, p, u);
        return new JSONObject().put("message", playNow ? "song_played" : "song_added").put("song", playbackJson(p, u));
    }

    /** One vote up (+1) or down (-1) of a user on a queued, non-premium playback; false when the rules refuse it. */
    boolean castVote(User u, Playback p, int diff) {
        int mine = p.votes.getOrDefault(u.id, 0);
        if (diff > 0 && (mine >= MAX_VOTES || u.coins < 1)) return false;
        if (diff < 0 && mine <= 0) return false;
        u.coins -= diff;
        u.blocked += diff;
        u.votes += diff;
        p.votes.put(u.id, mine + diff);
        p.votesCount += diff;
        if (diff > 0) p.lastVoteAt = now() / 1000;
        return true;
    }

    void vote(User u, long venueId, int playbackId, int diff) {
        Venue v = venues.get(venueId);
        if (v == null || !Long.valueOf(venueId).equals(u.venueId)) return;
        Playback p = null;
        for (Playback q : v.queue) if (q.id == playbackId) p = q;
        if (p == null || p.premiumBy != null) return;
        if (castVote(u, p, diff) && diff > 0) activity(u, p.song, "vote");
        cable.toVenue(v.id, new JSONObject().put("type", "vote").put("playback_id", p.id).put("votes_count", p.votesCount)
                .put("used_votes", p.votes.getOrDefault(u.id, 0)).put("last_vote_at", p.lastVoteAt).put("user", nested(u)));
        if (p.votesCount <= 0) {
            v.queue.remove(p);
            cable.toVenue(v.id, new JSONObject().put("type", "playback_deleted").put("song", playbackJson(p, null)));
        }
        credits(u);
    }

    // ---- the playback clock ----

    void startClock() {
        int every = Integer.getInteger("progress.seconds", 3);
        long[] tick = {0};
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            try {
                synchronized (this) {
                    tick[0]++;
                    for (Venue v : venues.values()) {
                        if (!v.online) continue;
                        if (v.current == null || elapsed(v.current) >= v.current.song.optInt("duration")) advance(v);
                        else if (tick[0] % every == 0) progress(v);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    static int elapsed(Playback p) {
        return (int) ((now() - p.startedAt) / 1000);
    }

    void progress(Venue v) {
        if (cable != null && v.current != null)
            cable.toVenue(v.id, new JSONObject().put("type", "progress").put("playback_id", v.current.id).put("current_time", elapsed(v.current)));
    }

    /** Ends the current song and starts the queue's first (by the app's order), or else the venue's rotation. */
    void advance(Venue v) {
        List<Playback> order = playlist(v);
        if (v.current != null) order.remove(0);
        Playback next = order.isEmpty() ? null : order.get(0);
        if (next != null) {
            v.queue.remove(next);
        } else if (!v.rotation.isEmpty()) {
            next = new Playback();
            next.id = ids.incrementAndGet();
            next.song = songsByExternal.get(v.rotation.get(v.rotationIndex++ % v.rotation.size()));
            // Announced as a pick is, so the app holds it when its first progress arrives.
            if (cable != null) cable.toVenue(v.id, new JSONObject().put("type", "playback_created").put("song", playbackJson(next, null)));
        }
        v.current = next;
        if (next == null) return;
        next.startedAt = now();
        Set<Integer> listeners = new LinkedHashSet<>(next.votes.keySet());
        if (next.premiumBy != null) listeners.add(next.premiumBy);
        if (next.dedicatedTo != null) listeners.add(next.dedicatedTo);
        for (User u : users.values()) if (Long.valueOf(v.id).equals(u.venueId)) listeners.add(u.id);
        String songId = next.song.optString("id");
        for (int uid : listeners) {
            User u = users.get(uid);
            u.recent.remove(songId);
            u.recent.add(0, songId);
            if (u.recent.size() > 20) u.recent.remove(20);
            int spent = next.votes.getOrDefault(uid, 0);
            if (spent > 0) {
                u.blocked -= spent;
                credits(u);
            }
        }
        progress(v);
    }

    // ---- Spotify Web API stand-in account ----

    JSONObject spotifyPlaylist(String id, String token) throws Fail {
        JSONObject spotify = seed.getJSONObject("spotify");
        if (!spotify.getString("token").equals(token)) throw new Fail(401, "spotify_token_invalid");
        for (Object o : spotify.getJSONArray("playlists"))
            if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        throw new Fail(404, "playlist_not_found");
    }

    synchronized JSONObject spotifyPlaylists(String authorization) throws Fail {
        JSONObject spotify = seed.getJSONObject("spotify");
        if (!("Bearer " + spotify.getString("token")).equals(authorization)) {
            Fail f = new Fail(401, "");
            f.body.clear();
            f.body.put("error", new JSONObject().put("status", 401).put("message", "Invalid access token"));
            throw f;
        }
        JSONArray items = new JSONArray();
        for (Object o : spotify.getJSONArray("playlists")) {
            JSONObject p = (JSONObject) o;
            items.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                    .put("images", new JSONArray().put(new JSONObject().put("url", p.getString("image_url"))))
                    .put("tracks", new JSONObject().put("total", p.getJSONArray("songs").length())));
        }
        // Every playlist comes back in one page with limit fixed at 20 and offset at 0, and any
        // limit or offset in the query is ignored; Spotify pages the list by those parameters and
        // also returns href, next and previous.
        return new JSONObject().put("items", items).put("total", items.length()).put("limit", 20).put("offset", 0);
    }
}
