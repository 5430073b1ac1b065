/*
 * Entry screen for signed-out users. It plays an animated background on a texture view and passes
 * any deep-link extras to DeepLink. If a user is already logged in, it goes straight to
 * MainActivity. Otherwise it shows the auth fragment, adding a password-reset token when the
 * launch URI points at the password edit path.
 */
package com.jalsatra.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalsatra.R;
import com.jalsatra.fragments.auth.AuthFragment;
import com.jalsatra.helpers.AuthBackground;
import com.jalsatra.helpers.DeepLink;
import com.jalsatra.models.User;

public class AuthActivity extends FragmentActivity {
    private AuthBackground authBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        DeepLink.handle(getIntent().getExtras());
        TextureView textureView = findViewById(R.id.textureView);
        // The background is both the texture listener and the object torn down in onDestroy, so it
        // is kept in a field.
        authBackground = new AuthBackground(this, textureView);
        textureView.setSurfaceTextureListener(authBackground);
        if (User.getLogged() != null) {
            goToMain();
        } else {
            initStart();
        }
    }

    public void goToMain() {
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
        // finish removes this screen, so Back from MainActivity does not return to the login flow.
        finish();
    }

    private void initStart() {
        AuthFragment auth = new AuthFragment();
        Uri data = getIntent().getData();
        // For a URI on /users/passwords/edit?token=abc, the fragment gets argument "token" =
        // "abc". Any other URI, or none, leaves the fragment without arguments.
        if (data != null && data.getPath().contains("/users/passwords/edit")) {
            Bundle b = new Bundle();
            b.putString("token", data.getQueryParameter("token"));
            auth.setArguments(b);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.content, auth).commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // Back first unwinds fragments pushed on this activity's back stack, and closes the
        // activity only when none are left.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        authBackground.onDestroy();
    }
}
