// Replacement for the app's own server, which can't be had here: one Jetty process on 127.0.0.1 that
// serves the REST API under /api/v2/, ActionCable at /cable, the Spotify call GET /v1/me/playlists
// (Host api.spotify.com) and uploaded avatars, over TLS with the keytool-made certificate.
package com.jalsatra.server;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Main {
    static final String PREFIX = "/api/v2";

    /** Settings: -Dport (443), -Dkeystore (keystore.p12 beside the jar), -Dseed (a file instead of the bundled seed.json),
     *  -Dmailbox (where password reset links are "mailed": mailbox.txt beside the jar), -Dprogress.seconds (3). */
    public static void main(String[] args) throws Exception {
        Path dir = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        System.setProperty("keystore", System.getProperty("keystore", dir.resolve("keystore.p12").toString()));
        System.setProperty("mailbox", System.getProperty("mailbox", dir.resolve("mailbox.txt").toString()));
        int port = Integer.getInteger("port", args.length > 0 ? Integer.parseInt(args[0]) : 443);
        Store store = new Store(Store.loadSeed(System.getProperty("seed")));
        Api api = new Api(store);
        Cable cable = new Cable(store);
        store.cable = cable;

        Server server = new Server();
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(System.getProperty("keystore"));
        ssl.setKeyStorePassword("changeit");
        ssl.setKeyStoreType("PKCS12");
        HttpConfiguration http = new HttpConfiguration();
        SecureRequestCustomizer secure = new SecureRequestCustomizer();
        secure.setSniHostCheck(false);
        http.addCustomizer(secure);
        ServerConnector connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(http));
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);

        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            container.setIdleTimeout(Duration.ofMinutes(10));
            container.addMapping("/cable", (req, resp, cb) -> {
                if (req.hasSubProtocol("actioncable-v1-json")) resp.setAcceptedSubProtocol("actioncable-v1-json");
                return cable.connect(query(req.getHttpURI().getQuery()).get("token"));
            });
        });
        ws.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, Callback callback) {
                serve(store, api, request, response, callback);
                return true;
            }
        });
        server.setHandler(ws);
        server.start();
        store.startClock();
        System.out.println("server replacement listening on https://127.0.0.1:" + port);
        server.join();
    }

    static void serve(Store store, Api api, Request request, Response response, Callback callback) {
        int status = 200;
        Object body;
        try {
            String path = request.getHttpURI().getPath();
            String host = request.getHeaders().get(HttpHeader.HOST);
            byte[] raw = Content.Source.asInputStream(request).readAllBytes();
            if (path.startsWith(PREFIX + "/")) {
                body = api.handle(new Api.Req(request, raw));
            } else if (path.equals("/v1/me/playlists") && host != null && host.startsWith("api.spotify.com")) {
                body = store.spotifyPlaylists(request.getHeaders().get(HttpHeader.AUTHORIZATION));
            } else if (path.startsWith("/uploads/") && store.uploads.containsKey(path.substring(9))) {
                response.getHeaders().put(HttpHeader.CONTENT_TYPE, "image/jpeg");
                response.write(true, ByteBuffer.wrap(store.uploads.get(path.substring(9))), callback);
                return;
            } else {
                throw new Fail(404, "not_found");
            }
        } catch (Fail f) {
            status = f.status;
            body = f.body;
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new JSONObject().put("message", "server_error").put("error", String.valueOf(e));
        }
        response.setStatus(status);
        response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/json; charset=utf-8");
        String text = body instanceof JSONArray || body instanceof JSONObject ? body.toString() : "{}";
        response.write(true, ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)), callback);
    }

    /** An error answer: status plus {"message": code[, "error": human text]}, or a given body. */
    static final class Fail extends Exception {
        final int status;
        final JSONObject body;

        Fail(int status, Object message) {
            this(status, message, null);
        }

        Fail(int status, Object message, String error) {
            super(String.valueOf(message), null, false, false);
            this.status = status;
            this.body = new JSONObject().put("message", message);
            if (error != null) body.put("error", error);
        }
    }

    /** Parses k=v&k2=v2 (URL-decoded, + as space) keeping order. */
    static Map<String, String> query(String q) {
        Map<String, String> map = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return map;
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Decodes %XX sequences except %20 as UTF-8, which is the text the app signed before its HTTP client re-encoded it. */
    static String decodeExceptSpace(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && !s.startsWith("%20", i) && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
