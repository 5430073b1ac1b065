// Stand-in for the Spotify accounts sign-in client (Spotify can't be reached here): it starts the
// stand-in sign-in screen (LoginActivity) for a result and reads the response from that result.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {

    public static Intent createLoginActivityIntent(Activity activity, AuthenticationRequest request) {
        return new Intent(activity, LoginActivity.class)
                .putExtra(LoginActivity.EXTRA_CLIENT_ID, request.clientId)
                .putExtra(LoginActivity.EXTRA_RESPONSE_TYPE, request.responseType.name())
                .putExtra(LoginActivity.EXTRA_REDIRECT_URI, request.redirectUri)
                .putExtra(LoginActivity.EXTRA_SCOPES, request.scopes);
    }

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        activity.startActivityForResult(createLoginActivityIntent(activity, request), requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return AuthenticationResponse.fromRedirect(null);
        }
        return AuthenticationResponse.fromRedirect(data.getData());
    }
}
