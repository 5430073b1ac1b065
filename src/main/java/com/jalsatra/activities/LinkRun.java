/*
 * Handles incoming links. For a URI containing "shares", it takes the last path segment as a hash,
 * stores a pending share DeepLink for MainActivity, and starts the auth flow, which leads on to
 * MainActivity for a logged-in user.
 */
package com.jalsatra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.jalsatra.helpers.DeepLink;

public class LinkRun extends AppCompatActivity {
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getData().toString();
        if (url.contains("shares")) {
            runShare();
        }
    }

    private void runShare() {
        String[] items = url.split("/");
        // For a URL ending in /shares/ab12, the hash is "ab12".
        String hash = items[items.length - 1];
        MainActivity.deep = new DeepLink("share", hash);
        Intent auth = new Intent(this, AuthActivity.class);
        startActivity(auth);
        finish();
        Log.i("hash", hash);
    }
}
