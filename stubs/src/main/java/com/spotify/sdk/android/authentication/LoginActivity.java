// Stand-in for the Spotify accounts sign-in screen (Spotify can't be reached here). It signs in
// the one stand-in account and ends, as the accounts service does, by returning the request's
// redirect URI: for a TOKEN request "<redirect>#access_token=<token>&token_type=Bearer&expires_in=3600".
// It answers at once with RESULT_OK, as the system hands back the result of a finished activity.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LoginActivity extends Activity {
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_RESPONSE_TYPE = "response_type";
    static final String EXTRA_REDIRECT_URI = "redirect_uri";
    static final String EXTRA_SCOPES = "scopes";

    /** The stand-in account's token; the Spotify Web API replacement in stubs/server accepts it. */
    static final String ACCOUNT_TOKEN = "standin-spotify-token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String redirect = request.getStringExtra(EXTRA_REDIRECT_URI);
        String answer = AuthenticationResponse.Type.TOKEN.name().equals(request.getStringExtra(EXTRA_RESPONSE_TYPE))
                ? "access_token=" + ACCOUNT_TOKEN + "&token_type=Bearer&expires_in=3600"
                : "error=unsupported_response_type";
        setResult(RESULT_OK, new Intent().setData(Uri.parse((redirect == null ? "" : redirect) + "#" + answer)));
        finish();
    }
}
