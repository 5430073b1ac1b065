/*
 * Requests the current user's Spotify playlists on a fresh client with a 10 second timeout,
 * sending accessToken as a bearer token.
 */
package com.jalsatra.api;

import com.loopj.android.http.AsyncHttpClient;

public class SpotifyAPI {

    private static String url = "https://api.spotify.com/v1/";
    public static String accessToken = "";

    public static void playlists(ResponseHandler rh){
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(10000);
        client.addHeader("Authorization", "Bearer " + accessToken);
        client.get(url + "me/playlists", rh);
    }
}
