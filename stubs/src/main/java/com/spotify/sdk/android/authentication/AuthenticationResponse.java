// Stand-in for the Spotify accounts sign-in response (Spotify can't be reached here): what the
// redirect URI that ends the sign-in carries (access_token, or error), or EMPTY when the sign-in
// was left.
package com.spotify.sdk.android.authentication;

import android.net.Uri;

public class AuthenticationResponse {

    public enum Type {
        TOKEN,
        ERROR,
        EMPTY
    }

    private final Type type;
    private final String accessToken;

    private AuthenticationResponse(Type type, String accessToken) {
        this.type = type;
        this.accessToken = accessToken;
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Reads "access_token" or "error" from the redirect URI's fragment (or query). */
    static AuthenticationResponse fromRedirect(Uri redirect) {
        if (redirect == null) return new AuthenticationResponse(Type.EMPTY, null);
        String params = redirect.getEncodedFragment() != null ? redirect.getEncodedFragment() : redirect.getEncodedQuery();
        Uri parsed = Uri.parse("response://redirect?" + (params == null ? "" : params));
        if (parsed.getQueryParameter("access_token") != null) {
            return new AuthenticationResponse(Type.TOKEN, parsed.getQueryParameter("access_token"));
        }
        return new AuthenticationResponse(parsed.getQueryParameter("error") != null ? Type.ERROR : Type.EMPTY, null);
    }
}
