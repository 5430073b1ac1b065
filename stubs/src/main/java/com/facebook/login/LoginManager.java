// Stand-in for the Facebook SDK's LoginManager (Facebook can't be reached here): sign-in starts
// the stand-in sign-in screen (com.facebook.FacebookActivity) for a result from the fragment; the
// result, handed to CallbackManager.onActivityResult, reaches the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class LoginManager {
    static final int REQUEST_CODE = 0xFB01;
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            String token = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
            if (token == null) {
                callback.onError(new FacebookException("Sign-in returned no access token"));
                return;
            }
            List<String> granted = data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS);
            // Unlike the SDK's LoginManager, this stub does not set the current AccessToken or
            // Profile, and it puts no recently granted or denied permissions on the result before
            // onSuccess.
            callback.onSuccess(new LoginResult(new AccessToken(token,
                    data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                    new HashSet<>(granted == null ? new ArrayList<String>() : granted))));
        });
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Intent intent = new Intent(fragment.requireContext(), FacebookActivity.class)
                .setAction(FacebookActivity.ACTION_LOGIN)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }
}
