/*
 * Gives subclasses a default reaction to JSON error bodies: a short unknown-error toast on
 * MainActivity.self and removal of the loading view.
 */
package com.jalsatra.api;

import android.widget.Toast;

import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.helpers.LoaderView;

import org.json.JSONObject;

public abstract class SimpleResponseHandler extends ResponseHandler {
    @Override
    public void onFailure(JSONObject responseJson) {
        Toast.makeText(MainActivity.self, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        LoaderView.remove();
    }
}
