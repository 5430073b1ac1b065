/*
 * Starts the app from its launcher intent in two cases. With no stored user, the auth activity
 * stays up with its first slide title and three auth buttons visible. With a user stored through
 * Harness.signUp, the auth activity opens MainActivity and finishes itself. Each test runs under
 * the Harness.StillSearches rule.
 */
package com.jalsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;



import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** J1: the launcher intent opens the auth screen, or the main screen when a user is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @org.junit.Rule
    public final Harness.StillSearches stillSearches = new Harness.StillSearches();
    /**
     * Asks the package manager for the intent a launcher tap would send, so AuthActivity starts as
     * it would from the home screen.
     */
    private Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.jalsatra");
    }

    @Test
    public void withoutUserShowsSlidesAndAuthButtons() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, launcher()).setup().get();
        // Waits until the content area holds some text, because the slides can fill in after
        // setup, and reading earlier could miss the title.
        Harness.waitFor("slides", () -> Harness.texts(auth.findViewById(R.id.content)).size() > 0);
        List<String> texts = Harness.texts(auth.getWindow().getDecorView());
        // The expected title is read from the string-array resource, so the check follows the
        // first title in the current resources.
        String firstTitle = auth.getResources().getStringArray(R.array.auth_slide_titles)[0];
        assertTrue(texts + " has " + firstTitle, texts.contains(firstTitle));
        for (int id : Arrays.asList(R.id.registerButton, R.id.loginButton, R.id.facebookButton)) {
            assertEquals(View.VISIBLE, auth.findViewById(id).getVisibility());
        }
    }

    @Test
    public void withStoredUserOpensMainWithFiveTabs() {
        Harness.signUp("Start User");
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, launcher()).setup().get();
        // Harness.next returns the activity the auth screen started, as a MainActivity.
        MainActivity main = Harness.next(auth, MainActivity.class);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        assertEquals(5, tabs.getMenu().size());
        // The auth screen finishes once it has handed over to the main screen.
        assertTrue(auth.isFinishing());
    }
}
