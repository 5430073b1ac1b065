// Replacement for the app's own server, which can't be had here: the REST calls under /api/v2/ that
// the app makes, their request encodings, the HMAC check of signed calls, and answers from the state.
package com.jalsatra.server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.json.JSONArray;
import org.json.JSONObject;

import com.jalsatra.server.Main.Fail;
import com.jalsatra.server.Store.Charge;
import com.jalsatra.server.Store.Friendship;
import com.jalsatra.server.Store.Notification;
import com.jalsatra.server.Store.Playback;
import com.jalsatra.server.Store.Session;
import com.jalsatra.server.Store.User;
import com.jalsatra.server.Store.Venue;

final class Api {

    /** One request as the app sends it: the raw target it signed, and its body in whichever encoding it used. */
    static final class Req {
        final String method, target, path, contentType, body;
        final Map<String, String> query, form;
        final Map<String, byte[]> parts;
        final Request request;
        JSONObject json = new JSONObject();
        Session session;

        Req(Request request, byte[] raw) throws Fail {
            this.request = request;
            method = request.getMethod();
            target = request.getHttpURI().getPathQuery().substring(Main.PREFIX.length());
            path = request.getHttpURI().getDecodedPath().substring(Main.PREFIX.length() + 1);
            query = Main.query(request.getHttpURI().getQuery());
            String type = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
            contentType = type == null ? "" : type.toLowerCase(Locale.US);
            body = new String(raw, StandardCharsets.UTF_8);
            form = contentType.startsWith("application/x-www-form-urlencoded") ? Main.query(body) : Map.of();
            parts = contentType.startsWith("multipart/form-data") ? multipart(type, raw) : Map.of();
            if (contentType.startsWith("application/json") && !body.isBlank()) {
                try {
                    json = new JSONObject(body);
                } catch (Exception e) {
                    throw new Fail(400, "invalid_json");
                }
            }
        }

        String form(String key) {
            return form.getOrDefault(key, "");
        }

        /** The text after the path that the app put into the HMAC: the JSON string, a POSTed form as k=v&k2=v2, else nothing. */
        String signedBody() {
            if (contentType.startsWith("application/json")) return body;
            if (!method.equals("POST") || form.isEmpty()) return "";
            List<String> pairs = new ArrayList<>();
            form.forEach((k, v) -> pairs.add(k + "=" + v));
            return String.join("&", pairs);
        }

        static Map<String, byte[]> multipart(String type, byte[] raw) {
            Map<String, byte[]> parts = new HashMap<>();
            String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
            for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
                if (!name.find()) continue;
                String content = part.substring(end + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }
    }

    interface Handler {
        Object run(Req r, User u, Matcher m) throws Fail;
    }

    record Route(String method, Pattern path, boolean signed, Handler handler) {}

    private final Store s;
    private final List<Route> routes = new ArrayList<>();

    private void on(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), !path.matches("login|register|facebook|passwords"), handler));
    }

    Object handle(Req r) throws Fail {
        synchronized (s) {
            for (Route route : routes) {
                Matcher m = route.path().matcher(r.path);
                if (route.method().equals(r.method) && m.matches()) return route.handler().run(r, route.signed() ? auth(r) : null, m);
            }
        }
        throw new Fail(404, "not_found");
    }

    /** jalsatra-public names the key pair; jalsatra-hmac = hex HMAC-SHA256(private key, public key + "/" + relative URL + body). */
    User auth(Req r) throws Fail {
        String pub = r.request.getHeaders().get("jalsatra-public"), mac = r.request.getHeaders().get("jalsatra-hmac");
        Session session = pub == null ? null : s.sessions.get(pub);
        User u = session == null ? null : s.users.get(session.userId());
        if (u != null && mac != null && !u.deletionRequested) {
            for (String target : List.of(r.target, Main.decodeExceptSpace(r.target))) {
                if (hmac(session.privateKey(), session.publicKey() + target + r.signedBody()).equalsIgnoreCase(mac)) {
                    r.session = session;
                    return u;
                }
            }
        }
        throw new Fail(401, "invalid_public_key");
    }

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    User byEmail(String email) {
        for (User u : s.users.values()) if (u.email.equalsIgnoreCase(email.trim()) && !u.deletionRequested) return u;
        return null;
    }

    JSONObject signIn(User u, Req r) {
        if (!r.form("fcm_token").isEmpty() && !u.fcmTokens.contains(r.form("fcm_token"))) u.fcmTokens.add(r.form("fcm_token"));
        Session session = s.login(u);
        return s.userJson(u, u).put("private_key", session.privateKey()).put("public_key", session.publicKey()).put("cable_token", session.cableToken());
    }

    User newUser(String name, String email, Req r) {
        User u = new User();
        u.id = s.ids.incrementAndGet();
        u.name = name;
        u.email = email;
        u.code = "u" + u.id;
        s.users.put(u.id, u);
        JSONObject rewards = s.seed.getJSONObject("rewards");
        u.freeAdds = rewards.optInt("welcome_add_to_queue");
        u.freePlays = rewards.optInt("welcome_playnow");
        s.reward(u, "joining", rewards.optInt("welcome"));
        for (User inviter : s.users.values())
            if (inviter != u && inviter.code.equals(r.form("referrer"))) s.reward(inviter, "inviting " + name, rewards.optInt("referral"));
        return u;
    }

    static double[] position(String lat, String lng) {
        try {
            return new double[]{Double.parseDouble(lat), Double.parseDouble(lng)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double[] position(String latLng) {
        String[] p = latLng == null ? new String[0] : latLng.split(",");
        return p.length == 2 ? position(p[0], p[1]) : null;
    }

    JSONArray venueList(List<Venue> list, double[] position) {
        if (position != null) list.sort((a, b) -> Double.compare(Store.distance(position, a), Store.distance(position, b)));
        JSONArray a = new JSONArray();
        for (Venue v : list) a.put(s.venueJson(v, position));
        return a;
    }

    JSONObject ok(String message) {
        return new JSONObject().put("message", message);
    }

    Api(Store store) {
        this.s = store;

        // ---- sign-in, unsigned forms ----
        on("POST", "login", (r, u, m) -> {
            User x = byEmail(r.form("email"));
            if (x == null || x.password == null || !x.password.equals(r.form("password"))) throw new Fail(401, "wrong_credentials");
            return signIn(x, r);
        });
        on("POST", "register", (r, u, m) -> {
            String name = r.form("name").trim(), email = r.form("email").trim().toLowerCase(Locale.US);
            JSONObject errors = new JSONObject();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) errors.put("email", new JSONArray().put("email_invalid"));
            else if (byEmail(email) != null) errors.put("email", new JSONArray().put("email_already_taken"));
            if (name.isEmpty()) errors.put("name", new JSONArray().put("blank"));
            if (r.form("password").isEmpty()) errors.put("password", new JSONArray().put("blank"));
            if (!errors.isEmpty()) throw new Fail(422, errors);
            User x = newUser(name, email, r);
            x.password = r.form("password");
            return signIn(x, r);
        });
        on("POST", "facebook", (r, u, m) -> {
            String id = r.form("facebook_id"), email = r.form("email").trim().toLowerCase(Locale.US);
            if (id.isEmpty() || r.form("facebook_access_token").isEmpty()) throw new Fail(401, "facebook_token_invalid", "Facebook sign-in failed.");
            User x = null;
            for (User y : s.users.values()) if (id.equals(y.facebookId) && !y.deletionRequested) x = y;
            if (x == null && !email.isEmpty()) x = byEmail(email);
            if (x == null) {
                x = newUser(r.form("name").trim(), email, r);
                x.imageUrl = r.form("avatar_url");
            }
            x.facebookId = id;
            return signIn(x, r);
        });
        on("POST", "passwords", (r, u, m) -> {
            User x = byEmail(r.form("email"));
            if (x == null) throw new Fail(404, "user_not_found");
            String token = s.token(16);
            s.resetTokens.put(token, x.id);
            String mail = x.email + " " + Store.BASE + "/users/passwords/edit?token=" + token + "\n";
            System.out.print("mail to " + mail);
            try {
                Files.writeString(Path.of(System.getProperty("mailbox")), mail, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ok("reset_password_sent");
        });
        on("PUT", "passwords", (r, u, m) -> {
            Integer id = s.resetTokens.get(r.form("token"));
            if (id == null) throw new Fail(422, "invalid_token", "This reset link is invalid or was already used.");
            if (r.form("password").isEmpty()) throw new Fail(422, "password_blank", "Enter a new password.");
            if (!r.form("password").equals(r.form("password_confirmation"))) throw new Fail(422, "passwords_differ", "The passwords differ.");
            s.resetTokens.remove(r.form("token"));
            s.users.get(id).password = r.form("password");
            return ok("password_changed");
        });

        // ---- session ----
        on("GET", "start", (r, u, m) -> {
            int unread = 0;
            for (Notification n : s.notifications) if (n.userId() == u.id && !n.read()[0]) unread++;
            JSONObject j = new JSONObject().put("user", s.userJson(u, u)).put("favorites", s.songsJson(u.favorites))
                    .put("unread_notifications_count", unread);
            if (u.venueId != null) j.put("venue", s.venueJson(s.venues.get(u.venueId), null));
            return j;
        });
        on("DELETE", "logout", (r, u, m) -> {
            s.sessions.remove(r.session.publicKey());
            return ok("logged_out");
        });
        on("DELETE", "delete_account", (r, u, m) -> {
            u.deletionRequested = true;
            u.venueId = null;
            s.sessions.values().removeIf(x -> x.userId() == u.id);
            return ok("delete_requested");
        });

        // ---- venues ----
        on("GET", "venues", (r, u, m) -> {
            double[] p = position(r.query.get("lat"), r.query.get("lng"));
            List<Venue> list = new ArrayList<>();
            for (Venue v : s.venues.values()) if (p == null || Store.distance(p, v) <= 50_000) list.add(v);
            return venueList(list, p);
        });
        on("GET", "venues/search", (r, u, m) -> {
            String q = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            List<Venue> list = new ArrayList<>();
            for (Venue v : s.venues.values())
                for (String key : List.of("name", "address", "city"))
                    if (!list.contains(v) && v.data.optString(key).toLowerCase(Locale.ROOT).contains(q)) list.add(v);
            return venueList(list, position(r.query.get("position")));
        });
        on("GET", "venues/by_area", (r, u, m) -> {
            double[] far = position(r.query.get("far")), near = position(r.query.get("near"));
            if (far == null || near == null) throw new Fail(422, "area_required");
            List<Venue> list = new ArrayList<>();
            for (Venue v : s.venues.values()) {
                double lat = v.data.getDouble("lat"), lng = v.data.getDouble("lng");
                if (lat <= Math.max(far[0], near[0]) && lat >= Math.min(far[0], near[0]) && lng >= Math.min(far[1], near[1]) && lng <= Math.max(far[1], near[1])) list.add(v);
            }
            return venueList(list, position(r.query.get("position")));
        });
        on("GET", "venues/(\\d+)/details", (r, u, m) -> {
            Venue v = s.venue(Long.parseLong(m.group(1)));
            JSONArray users = new JSONArray();
            for (User x : s.users.values()) if (Long.valueOf(v.id).equals(x.venueId)) users.put(s.nested(x));
            return s.venueJson(v, null).put("offers", v.data.optJSONArray("offers", new JSONArray())).put("users", users);
        });
        on("POST", "venues/(\\d+)/check_in", (r, u, m) -> {
            Venue v = s.venue(Long.parseLong(m.group(1)));
            s.checkIn(u, v, false);
            return ok("checked_in").put("venue", s.venueJson(v, null));
        });
        on("DELETE", "venues/(\\d+)/check_out", (r, u, m) -> {
            s.checkedIn(u, Long.parseLong(m.group(1)));
            u.venueId = null;
            return ok("checked_out");
        });

        // ---- playlist and song actions ----
        on("GET", "venues/(\\d+)/current_playlist", (r, u, m) -> {
            long id = Long.parseLong(m.group(1));
            Venue v = "1".equals(r.query.get("preview")) ? s.venue(id) : s.checkedIn(u, id);
            JSONArray a = new JSONArray();
            for (Playback p : s.playlist(v))
                a.put(s.playbackJson(p, u).put("status", p == v.current ? "playing" : "queued").put("current_time", p == v.current ? Store.elapsed(p) : 0));
            return a;
        });
        on("GET", "venues/(\\d+)/picks", (r, u, m) -> {
            Venue v = s.checkedIn(u, Long.parseLong(m.group(1)));
            List<String> latestFirst = new ArrayList<>(v.picks.keySet());
            Collections.reverse(latestFirst);
            JSONArray a = new JSONArray();
            for (String songId : latestFirst) {
                JSONArray pickers = new JSONArray();
                for (int id : v.picks.get(songId)) pickers.put(s.nested(s.users.get(id)));
                a.put(Store.songJson(s.songs.get(songId)).put("picks_users", pickers));
            }
            return a;
        });
        on("POST", "venues/(\\d+)/songs/(\\d+)/pick", (r, u, m) -> s.pick(u, Long.parseLong(m.group(1)), Long.parseLong(m.group(2))));
        on("POST", "venues/(\\d+)/songs/(\\d+)/add", (r, u, m) -> s.add(u, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), false, null));
        on("POST", "venues/(\\d+)/songs/(\\d+)/play", (r, u, m) -> s.add(u, Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), true,
                r.json.has("dedicated_to") ? r.json.optLong("dedicated_to") : null));

        // ---- songs ----
        on("GET", "songs/search", (r, u, m) -> {
            String q = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            JSONArray songs = new JSONArray(), artists = new JSONArray();
            for (JSONObject song : s.songs.values())
                if (!q.isEmpty() && (song.optString("title") + "\n" + song.optString("artist_name")).toLowerCase(Locale.ROOT).contains(q)) songs.put(Store.songJson(song));
            for (Object o : s.seed.getJSONArray("artists"))
                if (!q.isEmpty() && ((JSONObject) o).optString("name").toLowerCase(Locale.ROOT).contains(q)) artists.put(o);
            return new JSONObject().put("songs", songs).put("artists", artists);
        });
        on("GET", "artists/(\\d+)", (r, u, m) -> {
            for (Object o : s.seed.getJSONArray("artists")) {
                JSONObject artist = (JSONObject) o;
                if (artist.getLong("external_id") != Long.parseLong(m.group(1))) continue;
                JSONArray songs = new JSONArray();
                for (JSONObject song : s.songs.values()) if (song.optString("artist_name").equals(artist.optString("name"))) songs.put(Store.songJson(song));
                return new JSONObject(artist, JSONObject.getNames(artist)).put("songs", songs);
            }
            throw new Fail(404, "artist_not_found");
        });
        on("GET", "recent", (r, u, m) -> s.songsJson(u.recent));
        on("GET", "spotify_playlists/([^/]+)", (r, u, m) -> {
            JSONArray songs = new JSONArray();
            for (Object ext : s.spotifyPlaylist(m.group(1), r.query.get("token")).getJSONArray("songs"))
                songs.put(Store.songJson(s.songsByExternal.get(((Number) ext).longValue())));
            return songs;
        });
        on("GET", "songs/([^/]+)", (r, u, m) -> Store.songJson(s.song(m.group(1))));
        on("GET", "songs/([^/]+)/stream", (r, u, m) -> new JSONObject().put("url", Store.BASE + "/media/" + s.song(m.group(1)).optString("id") + ".mp3"));
        on("POST", "shares", (r, u, m) -> {
            String songId = s.song(r.json.optString("song_id")).optString("id"), hash = s.token(6);
            s.shares.put(hash, songId);
            return new JSONObject().put("url", Store.BASE + "/shares/" + hash).put("unique_hash", hash);
        });
        on("GET", "shares/([^/]+)", (r, u, m) -> {
            String songId = s.shares.get(m.group(1));
            if (songId == null) throw new Fail(404, "share_not_found");
            return Store.songJson(s.song(songId));
        });
        on("POST", "social_posts", (r, u, m) -> {
            String service = r.json.optString("service");
            if (!List.of("facebook", "messenger", "twitter").contains(service)) throw new Fail(422, "service_invalid");
            s.reward(u, "posting on " + service, s.seed.getJSONObject("rewards").optInt("social_post"));
            return ok("social_post_created");
        });

        // ---- favorites ----
        on("GET", "favorites", (r, u, m) -> s.songsJson(u.favorites));
        on("POST", "favorites", (r, u, m) -> {
            JSONObject song = s.song(r.json.optString("song_id"));
            if (!u.favorites.contains(song.optString("id"))) {
                u.favorites.add(song.optString("id"));
                s.activity(u, song, "add_to_favorites");
            }
            return ok("favorite_added");
        });
        on("DELETE", "favorites/([^/]+)", (r, u, m) -> {
            if (!u.favorites.remove(m.group(1))) throw new Fail(404, "favorite_not_found");
            return ok("favorite_removed");
        });

        // ---- users, friends, profile ----
        on("GET", "users/(\\d+)/details", (r, u, m) -> {
            User x = s.user(Long.parseLong(m.group(1)));
            JSONArray activities = new JSONArray();
            for (int i = x.activities.size() - 1; i >= 0 && activities.length() < 10; i--) {
                Store.Activity a = x.activities.get(i);
                activities.put(new JSONObject().put("id", a.id()).put("song", Store.songJson(s.songs.get(a.songId())))
                        .put("action", a.action()).put("quantity", a.quantity()[0]));
            }
            return s.userJson(x, u).put("recent_activities", activities);
        });
        on("GET", "friends/(\\d+)", (r, u, m) -> {
            JSONArray a = new JSONArray();
            for (User f : s.friendsOf(s.user(Long.parseLong(m.group(1))))) a.put(s.nested(f));
            return a;
        });
        on("POST", "friends", (r, u, m) -> {
            User x = s.user(r.json.optLong("friend_id"));
            if (x == u) throw new Fail(422, "cannot_befriend_self");
            if (s.friendship(u, x) != 0) throw new Fail(409, "friendship_exists");
            s.friendships.add(new Friendship(u.id, x.id, new boolean[]{false}));
            s.notify(x, "Friend invitation", u.name + " wants to be your friend.", "relationship", u.id, u.imageUrl, true);
            return ok("friend_created");
        });
        on("PUT", "friends/(\\d+)/accept", (r, u, m) -> {
            int from = Integer.parseInt(m.group(1));
            for (Friendship f : s.friendships) {
                if (f.from() != from || f.to() != u.id || f.accepted()[0]) continue;
                f.accepted()[0] = true;
                closeInvitations(u.id, from);
                s.notify(s.users.get(from), "Friend invitation accepted", u.name + " accepted your invitation.", "relationship", u.id, u.imageUrl, false);
                return ok("friend_accepted");
            }
            throw new Fail(404, "invitation_not_found");
        });
        on("DELETE", "friends/(\\d+)", (r, u, m) -> {
            int other = Integer.parseInt(m.group(1));
            if (!s.friendships.removeIf(f -> f.from() == u.id && f.to() == other || f.from() == other && f.to() == u.id))
                throw new Fail(404, "friendship_not_found");
            closeInvitations(u.id, other);
            closeInvitations(other, u.id);
            return ok("friend_deleted");
        });
        on("PUT", "avatar", (r, u, m) -> {
            byte[] image = r.parts.get("image");
            if (image == null || image.length == 0) throw new Fail(422, "image_required");
            String name = u.id + "-" + s.ids.incrementAndGet() + ".jpg";
            s.uploads.put(name, image);
            u.imageUrl = Store.BASE + "/uploads/" + name;
            u.updatedAt = Store.now();
            return new JSONObject().put("image_url", u.imageUrl);
        });
        on("PUT", "profile", (r, u, m) -> {
            String password = r.json.optString("password"), old = r.json.optString("old_password");
            if (!password.isEmpty() && u.password != null) {
                if (old.isEmpty()) throw new Fail(422, "old_password_required");
                if (!old.equals(u.password)) throw new Fail(422, "wrong_old_password");
            }
            if (r.json.has("name") && r.json.optString("name").trim().isEmpty()) throw new Fail(422, "name_blank");
            if (!password.isEmpty()) u.password = password;
            if (r.json.has("name")) u.name = r.json.optString("name").trim();
            if (r.json.has("wallet")) u.wallet = r.json.optString("wallet").trim();
            u.updatedAt = Store.now();
            return s.userJson(u, u);
        });

        // ---- notifications ----
        on("GET", "notifications", (r, u, m) -> {
            List<Notification> mine = new ArrayList<>();
            for (Notification n : s.notifications) if (n.userId() == u.id) mine.add(0, n);
            String pg = r.query.getOrDefault("page", "1");
            int page = pg.matches("\\d{1,6}") ? Math.max(1, Integer.parseInt(pg)) : 1;
            JSONArray a = new JSONArray();
            for (int i = (page - 1) * Store.PER_PAGE; i < Math.min(mine.size(), page * Store.PER_PAGE); i++) {
                mine.get(i).read()[0] = true;
                a.put(s.notificationJson(mine.get(i)));
            }
            return new JSONObject().put("notifications", a).put("total_pages", (mine.size() + Store.PER_PAGE - 1) / Store.PER_PAGE);
        });
        on("DELETE", "notifications/(\\d+)", (r, u, m) -> {
            int id = Integer.parseInt(m.group(1));
            if (!s.notifications.removeIf(n -> n.id() == id && n.userId() == u.id)) throw new Fail(404, "notification_not_found");
            return ok("notification_deleted");
        });

        // ---- plans and charges ----
        on("GET", "plans", (r, u, m) -> {
            JSONObject tokens = s.seed.getJSONObject("tokens");
            return new JSONObject().put("plans", s.seed.getJSONArray("plans")).put("user", s.userJson(u, u))
                    .put("wallet", tokens.getString("wallet")).put("mzi_rate", tokens.getInt("mzi_rate")).put("mzg_rate", tokens.getInt("mzg_rate"));
        });
        on("POST", "charges", (r, u, m) -> {
            JSONObject plan = null;
            for (Object o : s.seed.getJSONArray("plans")) if (((JSONObject) o).getLong("id") == r.json.optLong("plan_id")) plan = (JSONObject) o;
            if (plan == null) throw new Fail(404, "plan_not_found");
            // The Stripe id is only checked to be non-empty and is never sent to Stripe, so no
            // payment is made. The charge is always recorded with status "succeeded", and its
            // price and coin count come from the seeded plan, whereas a real Stripe charge can
            // also be pending or failed.
            if (r.json.optString("stripe_id").isEmpty()) throw new Fail(422, "stripe_id_required");
            Charge c = new Charge(s.ids.incrementAndGet(), u.id, plan.getLong("id"), r.json.optString("stripe_id"), plan.getDouble("price"),
                    plan.getInt("coins"), "succeeded", Store.now());
            s.charges.add(c);
            u.coins += c.votes();
            u.freeAdds += plan.optInt("add_to_queue");
            u.freePlays += plan.optInt("playnow");
            s.notify(u, "Purchase", "You bought " + c.votes() + " coins.", "charge", c.id(), "", false);
            s.credits(u);
            return ok("charge_succeeded").put("charge", chargeJson(c));
        });
        on("GET", "charges", (r, u, m) -> {
            JSONArray a = new JSONArray();
            for (int i = s.charges.size() - 1; i >= 0; i--) if (s.charges.get(i).userId() == u.id) a.put(chargeJson(s.charges.get(i)));
            return a;
        });
        on("POST", "ephemeral_key", (r, u, m) -> {
            if (r.form("api_version").isEmpty()) throw new Fail(400, "api_version_required");
            // The key is built here and Stripe is never called: a random "ephkey_" id, an
            // "ek_test_" secret, a customer id made from the user id, livemode always false and an
            // expiry one hour after creation. Stripe's API, by contrast, issues ephemeral keys for
            // an existing customer.
            long now = Store.now() / 1000;
            return new JSONObject().put("id", "ephkey_" + s.token(12)).put("object", "ephemeral_key")
                    .put("associated_objects", new JSONArray().put(new JSONObject().put("type", "customer").put("id", "cus_" + u.id)))
                    .put("created", now).put("expires", now + 3600).put("livemode", false).put("secret", "ek_test_" + s.token(16))
                    .put("api_version", r.form("api_version"));
        });

        // ---- beacons ----
        on("POST", "appearances", (r, u, m) -> {
            JSONArray macs = r.json.optJSONArray("macs", new JSONArray());
            s.appearances.add(new JSONObject().put("user_id", u.id).put("macs", macs).put("at", Store.now()));
            Venue seen = null;
            for (Venue v : s.venues.values())
                for (Object mac : macs)
                    if (seen == null && v.beacons.contains(mac.toString().toUpperCase(Locale.US))) seen = v;
            if (seen != null && !seen.banned.contains(u.id) && (seen.online || seen.beta)) {
                s.checkIn(u, seen, true);
                return ok("checked_in").put("venue", s.venueJson(seen, null));
            }
            if (seen == null && u.venueId != null && u.byBeacon) {
                u.venueId = null;
                return ok("checked_out");
            }
            return ok("unchanged");
        });
    }

    /** An invitation notification stops offering "accept" once the invitation is accepted or withdrawn. */
    void closeInvitations(int invitee, int inviter) {
        for (Notification n : s.notifications)
            if (n.userId() == invitee && "relationship".equals(n.type()) && String.valueOf(inviter).equals(String.valueOf(n.recordId()))) n.invitation()[0] = false;
    }

    static JSONObject chargeJson(Charge c) {
        return new JSONObject().put("id", c.id()).put("price", c.price()).put("votes", c.votes()).put("status", c.status())
                .put("plan_id", c.planId()).put("created_at", Store.date(c.createdAt()));
    }
}
