/*
 * Maps each server endpoint to a relative path, query string or JSON body and hands it to the
 * inherited get, post, put or delete helpers. Those helpers add the base URL, the logging and the
 * signing. The account calls at the top post form parameters through a bare client instead,
 * without authentication headers. The class also serves Stripe as its EphemeralKeyProvider: it
 * requests a key from the server and passes the raw response to Stripe's listener.
 */
package com.jalsatra.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.util.Log;

import com.ralvovio.framework.FD;
import com.ralvovio.framework.helpers.SubJson;
import com.google.android.gms.maps.model.VisibleRegion;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.jalsatra.DB;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

import org.json.JSONObject;

public class JalsatraAPI extends API implements EphemeralKeyProvider {

    public JalsatraAPI(Context c){
        super(c);
    }

    /**
     * login, register, forgot, resetPassword and facebook use a bare client. They skip addHeaders,
     * pass no Context, skip logRequest, and use the handler as given, with no fallback to
     * simpleResponseHandler.
     */
    public static RequestHandle login(RequestParams params, com.ralvovio.framework.api.ResponseHandler rh){
        AsyncHttpClient client = getClient();
        Log.i("JalsatraAPI", URLv2+"login");
        return client.post(URLv2+"login", params, rh);
    }

    public static RequestHandle register(RequestParams params, com.ralvovio.framework.api.ResponseHandler rh){
        AsyncHttpClient client = getClient();
        Log.i("JalsatraAPI", URLv2+"register");
        return client.post(URLv2+"register", params, rh);
    }

    public static RequestHandle forgot(RequestParams params, com.ralvovio.framework.api.ResponseHandler rh){
        AsyncHttpClient client = getClient();
        Log.i("requestParams", params.toString());
        Log.i("JalsatraAPI", URLv2+"passwords" + " " +params.toString());
        return client.post(URLv2+"passwords", params, rh);
    }

    public static RequestHandle resetPassword(RequestParams params, com.ralvovio.framework.api.ResponseHandler rh){
        AsyncHttpClient client = getClient();
        // Sends the reset fields as a form-encoded PUT to the same "passwords" path that forgot
        // POSTs to.
        return client.put(URLv2+"passwords", params, rh);
    }

    public static RequestHandle facebook(RequestParams params, com.ralvovio.framework.api.ResponseHandler rh){
        AsyncHttpClient client = getClient();
        FD.p("request params", params);
        return client.post(URLv2+"facebook", params, rh);
    }

    /**
     * Without a location, the venue list is requested with no coordinates; otherwise lat and lng
     * go in as Java's decimal rendering of the doubles.
     */
    public static RequestHandle venues(Location loc, com.ralvovio.framework.api.ResponseHandler rh){
        if (loc == null)
            return get("venues", rh);

        return get("venues?lat=" + loc.getLatitude() + "&lng=" + loc.getLongitude(), rh);
    }

    public static RequestHandle deleteAccount(com.ralvovio.framework.api.ResponseHandler rh){
        return delete("delete_account", rh);
    }

    /**
     * Encoding is done here because the client's own URL encoding is switched off. "rock bar " is
     * trimmed to "rock bar", encoded as "rock+bar" and sent as "rock%20bar". If encoding throws,
     * the trimmed text is used as it is. A known location is added as "lat,lng".
     */
    public static RequestHandle venuesSearch(String query, Location loc, com.ralvovio.framework.api.ResponseHandler rh){

        try {
            query = query.trim();
            query = URLEncoder.encode(query, "UTF-8").replace("+", "%20");
        } catch (Exception e){
            e.printStackTrace();
        }

        if (loc == null)
            return get("venues/search?query="+query, rh);

        return get("venues/search?query="+query + "&position=" + loc.getLatitude() + "," + loc.getLongitude(), rh);
    }

    public static RequestHandle venue(long id, com.ralvovio.framework.api.ResponseHandler rh){
        return get_v2("venues/"+id+"/details", rh);
    }

    public static RequestHandle currentPlaylist(long id, com.ralvovio.framework.api.ResponseHandler rh){
        return currentPlaylist(id, rh, false);
    }

    /**
     * With preview set, the path becomes "venues/{id}/current_playlist?preview=1".
     */
    public static RequestHandle currentPlaylist(long id, com.ralvovio.framework.api.ResponseHandler rh, boolean preview){
        return get("venues/"+id+"/current_playlist" + (preview ? "?preview=1" : ""), rh);
    }

    public static RequestHandle picks(long id, com.ralvovio.framework.api.ResponseHandler rh){
        return get("venues/"+id+"/picks", rh);
    }

    /**
     * These song actions are bodiless POSTs: post(url, rh) passes a null JSON body, so only the
     * path is signed.
     */
    public static RequestHandle suggestToPlay(long id, long song_id, com.ralvovio.framework.api.ResponseHandler rh){
        return post("venues/"+id+"/songs/"+song_id+"/pick", rh);
    }

    public static RequestHandle addToQueue(long id, long song_id, com.ralvovio.framework.api.ResponseHandler rh){
        return post("venues/"+id+"/songs/"+song_id+"/add", rh);
    }

    public static RequestHandle playNow(long id, long song_id, com.ralvovio.framework.api.ResponseHandler rh){
        return post("venues/"+id+"/songs/"+song_id+"/play", rh);
    }

    /**
     * Uses the same "play" path as playNow but sends a body, e.g. user 42 gives
     * {"dedicated_to":42}, which is also part of the signature.
     */
    public static RequestHandle dedicate(long id, long song_id, long user_id, com.ralvovio.framework.api.ResponseHandler rh){
        JSONObject params = FD.json().build(new SubJson("dedicated_to", user_id));
        return post("venues/"+id+"/songs/"+song_id+"/play", params, rh);
    }

    public static RequestHandle favorites(com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.get("favorites", rh);
    }

    public static RequestHandle addToFavorites(JSONObject params, com.ralvovio.framework.api.ResponseHandler rh){
        return post("favorites", params, rh);
    }

    /**
     * The id goes into the path unencoded.
     */
    public static RequestHandle removeFavorite(String id, com.ralvovio.framework.api.ResponseHandler rh){
        return delete("favorites/" + id, rh);
    }

    public static RequestHandle start(com.ralvovio.framework.api.ResponseHandler rh){
        return get_v2("start", rh);
    }

    /**
     * Trims and percent-encodes the query the same way as venuesSearch.
     */
    public static RequestHandle searchSong(String text, com.ralvovio.framework.api.ResponseHandler rh){
        try {
            text = text.trim();
            text = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (Exception e){
            e.printStackTrace();
        }
        return get("songs/search?query="+text, rh);
    }

    public static RequestHandle recentPlays(com.ralvovio.framework.api.ResponseHandler rh){
        return get("recent", rh);
    }

    public static RequestHandle spotifyPlaylistSongs(String id, com.ralvovio.framework.api.ResponseHandler rh){
        // Forwards SpotifyAPI.accessToken unencoded as a query parameter, so that token must be
        // set before this call.
        return get("spotify_playlists/" + id + "?token=" + SpotifyAPI.accessToken, rh);
    }

    public static RequestHandle artistSongs(long id, com.ralvovio.framework.api.ResponseHandler rh){
        return get("artists/" + id, rh);
    }

    /**
     * Both map corners are sent as "lat,lng". Without a current location, rh.onFailure() runs at
     * once on the calling thread and null is returned instead of a handle, so callers must accept
     * a null result.
     */
    public static RequestHandle venuesByArea(VisibleRegion region, com.ralvovio.framework.api.ResponseHandler rh){
        String far = region.farLeft.latitude+","+region.farLeft.longitude;
        String near = region.nearRight.latitude+","+region.nearRight.longitude;

        if (DB.currentLocation == null){
            rh.onFailure();
            return null;
        }
        String position = DB.currentLocation.getLatitude()+","+DB.currentLocation.getLongitude();

        return get("venues/by_area?far=" + far + "&near=" + near + "&position=" + position, rh);
    }

    public static RequestHandle userDetails(long id, com.ralvovio.framework.api.ResponseHandler rh){
        return get("users/" + id + "/details", rh);
    }

    /**
     * Centre-crops to a square on the shorter side, scales to 600×600 and compresses to JPEG at
     * quality 80. A 1200×800 bitmap becomes an 800×800 crop and then 600×600. The bytes go as
     * multipart field "image", file name "picture.jpg", through the form put, so only the "avatar"
     * path is signed.
     */
    public static RequestHandle avatar(Bitmap image, com.ralvovio.framework.api.ResponseHandler rh){

        int dimension = Math.min(image.getWidth(), image.getHeight());
        image = ThumbnailUtils.extractThumbnail(image, dimension, dimension);
        image = Bitmap.createScaledBitmap(image, 600, 600, true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        byte[] data = bytes.toByteArray();

        RequestParams params = new RequestParams();
        params.put("image", new ByteArrayInputStream(data), "picture.jpg");

        return JalsatraAPI.put("avatar", params, rh);
    }

    public static RequestHandle plans(com.ralvovio.framework.api.ResponseHandler rh){
        return get_v2("plans", rh);
    }

    public static RequestHandle charge(JSONObject params, com.ralvovio.framework.api.ResponseHandler rh){
        return post("charges", params, rh);
    }

    /**
     * Check-in is a bodiless POST, while check-out is a DELETE on a separate path.
     */
    public static RequestHandle checkin(long venue_id, com.ralvovio.framework.api.ResponseHandler rh){
        return post_v2("venues/" + venue_id + "/check_in", rh);
    }

    public static RequestHandle checkout(long venue_id, com.ralvovio.framework.api.ResponseHandler rh){
        return delete("venues/" + venue_id + "/check_out", rh);
    }

    public static RequestHandle appearances(JSONObject entity, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.post("appearances", entity, rh);
    }

    /**
     * Defaults to the first page of notifications.
     */
    public static RequestHandle notifications(com.ralvovio.framework.api.ResponseHandler rh){
        return notifications(1, rh);
    }

    public static RequestHandle removeNotification(int id, com.ralvovio.framework.api.ResponseHandler rh){

        return JalsatraAPI.delete("notifications/" + id, rh);
    }

    public static RequestHandle notifications(int page, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.get("notifications?page=" + page, rh);
    }

    public static RequestHandle friends(long user_id, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.get_v2("friends/" + user_id, rh);
    }

    public static RequestHandle profile(JSONObject entity, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.put("profile", entity, rh);
    }

    /**
     * Sends {"friend_id": id} as a signed JSON body.
     */
    public static RequestHandle inviteFriend(long friend_id, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.post("friends", FD.json().build(new SubJson("friend_id", friend_id)), rh);
    }

    /**
     * PUT with empty form parameters, so only the path is signed.
     */
    public static RequestHandle acceptInvitation(long friend_id, com.ralvovio.framework.api.ResponseHandler rh){
        return  JalsatraAPI.put("friends/" + friend_id + "/accept", rh);
    }

    public static RequestHandle deleteFriend(long friend_id, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.delete("friends/" + friend_id, rh);
    }

    public static RequestHandle stream(String song_id, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.get("songs/" + song_id + "/stream", rh);
    }

    public static RequestHandle shares(String song_id, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.post("shares", FD.json().build(new SubJson("song_id", song_id)), rh);
    }

    public static RequestHandle charges(com.ralvovio.framework.api.ResponseHandler rh){
        return get("charges", rh);
    }

    /**
     * The date string is appended to the query as given, without encoding.
     */
    public static RequestHandle venueSchedules(long venue_id, String date, com.ralvovio.framework.api.ResponseHandler rh){
        return get("venues/" + venue_id + "/schedules?date=" + date, rh);
    }

    public static RequestHandle shareSong(String unique_hash, com.ralvovio.framework.api.ResponseHandler rh){
        return get("shares/" + unique_hash, rh);
    }

    public static RequestHandle song(String id, com.ralvovio.framework.api.ResponseHandler rh){
        return get("songs/" + id, rh);
    }

    public static RequestHandle logout(com.ralvovio.framework.api.ResponseHandler rh){
        return delete("logout", rh);
    }

    public static RequestHandle socialPost(String service, com.ralvovio.framework.api.ResponseHandler rh){
        return JalsatraAPI.post("social_posts", FD.json().build(new SubJson("service", service)), rh);
    }

    /**
     * Stripe calls this and passes its API version, which is posted as the "api_version" form
     * field to "ephemeral_key". On success, the whole response JSON is passed on as the key. Only
     * failures that carry a JSON body reach onKeyUpdateFailure, always with code 400 and message
     * "Error". Because this package's ResponseHandler is used, an array response arrives wrapped
     * under "data".
     */
    @Override
    public void createEphemeralKey(String apiVersion, final EphemeralKeyUpdateListener keyUpdateListener) {

        RequestParams params = new RequestParams();
        params.put("api_version", apiVersion);

        post("ephemeral_key", params, new com.jalsatra.api.ResponseHandler() {

            @Override
            public void onSuccess(JSONObject json) {
                keyUpdateListener.onKeyUpdate(json.toString());
            }

            @Override
            public void onFailure(JSONObject json) {
                keyUpdateListener.onKeyUpdateFailure(400, "Error");
            }
        });
    }
}
