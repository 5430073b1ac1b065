/*
 * Base class for the app's screens. It gives access to the activity singleton and its navigation
 * listener, and it holds the fromApp and fromBg flags. It also presents child screens and reads
 * cached JSON from preferences.
 */
package com.jalsatra.fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.helpers.NavigationListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainFragment extends Fragment {
    /**
     * Static, so shared by every screen; subclasses set it when not opened through showChild.
     */
    public static boolean fromBg;
    /**
     * True only for fragments shown through showChild.
     */
    public boolean fromApp = false;

    protected MainActivity main() {
        return MainActivity.self;
    }

    protected NavigationListener navigation() {
        // The hosting activity must implement NavigationListener, or this cast throws.
        return (NavigationListener) getActivity();
    }

    @Deprecated
    protected void highlightLastBar() {

        // Only logs the stored last_bottom_bar preference.
        Log.i("lastId", FD.prefs().get("last_bottom_bar") + " ");
    }

    public void showChild(MainFragment frag) {
        // Set before the commit, so the child's onCreateView already sees it.
        frag.fromApp = true;
        // Primary while shown, so Back and popBackStack() leave it rather than the tab's own back stack beneath.
        main().getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(R.animator.enter, R.animator.exit, R.animator.enter_pop, R.animator.exit_pop)
            .replace(R.id.content, frag).setPrimaryNavigationFragment(frag)
            .addToBackStack("2").commit();
    }

    protected JSONObject getLastJson(String url) {
        // Cached JSON text keyed by URL; the method returns null both when nothing is stored and
        // when the text does not parse.
        String json = FD.prefs().get(url);
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

}
