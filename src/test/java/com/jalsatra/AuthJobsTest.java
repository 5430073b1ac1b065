/*
 * Drives the app's sign-in flows under Robolectric against the server its API calls reach. Each
 * test opens the auth screen through launch, finds views in its fragments and clicks them, then
 * waits on the main looper for the result. It checks the logged user, toasts, dialogs, started
 * activities and the device log. The private helpers keep all waiting in one place: screen waits
 * for a resumed fragment, started for a started activity, toastAfter for a new toast, and call
 * turns an API call into its JSON answer for direct checks against the server.
 */
package com.jalsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.facebook.FacebookActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.fragments.auth.AuthFragment;
import com.jalsatra.fragments.auth.LoginFragment;
import com.jalsatra.fragments.auth.RegisterFragment;
import com.jalsatra.fragments.auth.ResetPasswordFragment;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.models.User;
import com.loopj.android.http.RequestParams;
import com.ralvovio.framework.FD;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Consumer;

/** J2–J6 and J28: register, log in, forgot password, reset link, Facebook sign-in, session errors. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    @org.junit.Rule
    public final Harness.StillSearches stillSearches = new Harness.StillSearches();
    /**
     * JUnit builds a new instance for each test, so System.nanoTime gives each test its own
     * address, and registrations from different tests do not collide.
     */
    private final String email = "auth" + System.nanoTime() + "@example.com";

    @Test
    public void registerStoresKeysAndOpensMain() {
        AuthActivity auth = launch(null);
        screen(auth, AuthFragment.class).findViewById(R.id.registerButton).performClick();
        View form = screen(auth, RegisterFragment.class);
        type(form, R.id.username, "Reg User");
        type(form, R.id.email, email);
        type(form, R.id.password, "pass2");
        // A one-element array is used because the anonymous listener can change a captured array's
        // contents but cannot assign to a captured local.
        boolean[] loader = {false};
        ((ViewGroup) auth.findViewById(R.id.main)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            // Any child added to the main layout during the request counts as the loader having
            // appeared.
            @Override public void onChildViewAdded(View parent, View child) { loader[0] = true; }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });
        form.findViewById(R.id.registerButton).performClick();
        started(auth, MainActivity.class);
        // This is checked after MainActivity starts, so it proves the loader appeared at some
        // point, even if it has been removed since.
        assertTrue("the loader showed", loader[0]);
        assertTrue(auth.isFinishing());
        User user = User.getLogged();
        assertEquals(email, user.getEmail());
        // The registration answer must also have stored a non-empty cable token.
        assertFalse(FD.prefs().get("cableToken").isEmpty());
        // The stored keys sign a call that the server answers with this user.
        assertEquals(user.getId(), call(JalsatraAPI::start).optJSONObject("user").optLong("id"));
        // The typed password must not appear in any log line written during the test.
        notLogged("pass2");
    }

    @Test
    public void loginOpensMain() {
        // The user is registered directly through the API, so only the login goes through the
        // screens.
        call(h -> JalsatraAPI.register(params("name", "Login User", "email", email, "password", "pass3"), h));
        AuthActivity auth = launch(null);
        // The form left while the request runs: the answer signs the user in without the screen, and the loader goes.
        screen(auth, AuthFragment.class).findViewById(R.id.loginButton).performClick();
        View left = screen(auth, LoginFragment.class);
        type(left, R.id.email, email);
        type(left, R.id.password, "pass3");
        // A scale of 0 makes animations finish at once, so the back navigation completes before
        // the answer arrives; the scale is reset to 1 after the wait so later steps run at normal
        // speed.
        ValueAnimator.setDurationScale(0);
        left.findViewById(R.id.loginButton).performClick();
        // Back is tapped right after the login tap, so the login form is gone while the request is
        // still running.
        left.findViewById(R.id.back).performClick();
        Harness.waitFor("the answer", () -> User.getLogged() != null && !loaderShown(auth));
        ValueAnimator.setDurationScale(1);
        // No activity was started: an answer that arrives after the form has closed signs the user
        // in but does not open the main screen.
        assertNull(shadowOf(auth).getNextStartedActivity());
        // Logging in again from the start screen does open the main screen.
        logIn(auth, screen(auth, AuthFragment.class), "pass3");
        assertEquals(email, User.getLogged().getEmail());
        notLogged("pass3");
        assertEquals(User.getLogged().getId(), call(JalsatraAPI::start).optJSONObject("user").optLong("id"));
    }

    @Test
    public void forgotPasswordMailsResetLink() throws Exception {
        call(h -> JalsatraAPI.register(params("name", "Forgot User", "email", email, "password", "pass4"), h));
        AuthActivity auth = launch(null);
        screen(auth, AuthFragment.class).findViewById(R.id.loginButton).performClick();
        screen(auth, LoginFragment.class).findViewById(R.id.forgot).performClick();
        // The forgot link opens an alert dialog with an email field and a send button; this
        // returns the newest dialog, which is that one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.emailField)).setText(email);
        dialog.findViewById(R.id.send).performClick();
        // The dialog closes only once the request has finished, so the success toast is checked
        // after the close.
        Harness.waitFor("the dialog to close", () -> !dialog.isShowing());
        assertEquals(s(R.string.forgot_password_success), ShadowToast.getTextOfLatestToast());
        assertNotNull("a reset link was mailed to " + email, resetToken(email));
    }

    @Test
    public void resetLinkSetsNewPassword() throws Exception {
        call(h -> JalsatraAPI.register(params("name", "Reset User", "email", email, "password", "old5"), h));
        // Asks for the reset mail through the API, so the link can be read back from the mailbox
        // file.
        call(h -> JalsatraAPI.forgot(params("email", email), h));
        String link = "https://app.localhost/users/passwords/edit?token=" + resetToken(email);
        // The reset link, sent as a VIEW intent, opens the auth screen straight on the reset form.
        AuthActivity auth = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        View form = screen(auth, ResetPasswordFragment.class);
        type(form, R.id.password, "new5");
        type(form, R.id.confirm_password, "new5");
        form.findViewById(R.id.saveButton).performClick();
        // After the save, the auth start screen comes back.
        View start = screen(auth, AuthFragment.class);
        assertEquals(s(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        // The new password must now work for login.
        logIn(auth, start, "new5");
        assertEquals(email, User.getLogged().getEmail());
        notLogged("new5");
    }

    @Test
    public void slidesMoveOnePageEveryEightSecondsAfterReturns() {
        AuthActivity auth = launch(null);
        // Going to login and back twice checks that the slide timer keeps its pace after the start
        // screen returns.
        for (int i = 0; i < 2; i++) {
            screen(auth, AuthFragment.class).findViewById(R.id.loginButton).performClick();
            screen(auth, LoginFragment.class).findViewById(R.id.back).performClick();
        }
        ViewPager pager = screen(auth, AuthFragment.class).findViewById(R.id.viewPager);
        // Idling 9 seconds lets the first eight-second step pass; after that, each further 8
        // seconds must move exactly one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        int page = pager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // With four pages the index wraps: if page is 3, the expected item is (3 + 1) % 4 = 0.
        assertEquals((page + 1) % 4, pager.getCurrentItem());
    }

    @Test
    public void facebookSignInOpensMain() {
        AuthActivity auth = launch(null);
        // A token whose profile the Graph API refuses: the loader goes, an error shows, nothing is sent.
        screen(auth, AuthFragment.class).findViewById(R.id.facebookButton).performClick();
        // The first sign-in request is answered directly with a token whose profile cannot be
        // fetched.
        ShadowActivity.IntentForResult refused = shadowOf(auth).getNextStartedActivityForResult();
        shadowOf(auth).receiveResult(refused.intent, Activity.RESULT_OK, new Intent().putExtra(FacebookActivity.EXTRA_TOKEN, "revoked"));
        Harness.waitFor("the error", () -> s(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()) && !loaderShown(auth));
        // The second attempt goes through the real sign-in activity.
        screen(auth, AuthFragment.class).findViewById(R.id.facebookButton).performClick();
        // The system runs the sign-in screen started for a result and hands its result back.
        ShadowActivity.IntentForResult request = shadowOf(auth).getNextStartedActivityForResult();
        // The sign-in activity is run with the request's intent, and its result code and data are
        // passed back to the auth screen as the system would.
        FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, request.intent).setup().get();
        shadowOf(auth).receiveResult(request.intent, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        started(auth, MainActivity.class);
        assertEquals("Stand-in Facebook User", User.getLogged().getName());
        // The server must now hold this user with the email from the profile that came back from
        // sign-in.
        JSONObject user = call(JalsatraAPI::start).optJSONObject("user");
        assertEquals(User.getLogged().getId(), user.optLong("id"));
        assertEquals("facebook.user@example.com", user.optString("email"));
    }

    /** J28's first half, and the server's signature check: a wrong private key signs the app out. */
    @Test
    public void invalidPublicKeySignsOutToAuthScreen() {
        MainActivity main = Harness.openMain("Key User");
        // A first call with the stored keys succeeds, so the sign-out that follows can only come
        // from the changed key.
        assertEquals(User.getLogged().getId(), call(JalsatraAPI::start).optJSONObject("user").optLong("id"));
        // The stored private key is replaced, so the next signed call fails the server's check.
        FD.prefs().set("privateKey", "not-the-private-key");
        // This stays false unless one of this call's own handlers runs.
        boolean[] failed = {false};
        JalsatraAPI.start(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { failed[0] = true; }
            @Override public void onFailure(JSONObject json) { failed[0] = true; }
        });
        Harness.waitFor("signed out", () -> User.getLogged() == null);
        Intent next = started(main, AuthActivity.class);
        assertTrue(main.isFinishing());
        assertFalse("the call's own handler is bypassed", failed[0]);
        // Opens the auth screen from the intent that the main screen started, as the system would.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, screen(auth, AuthFragment.class).findViewById(R.id.loginButton).getVisibility());
        // Other calls still in flight with the wrong key may sign out again; none leads to the main screen.
        Intent after = shadowOf(auth).getNextStartedActivity();
        // Either nothing more was started, or what was started is not the main screen.
        assertTrue(after == null || !after.getComponent().getClassName().equals(MainActivity.class.getName()));
        // They answer here, not in the next test, where they would sign its user out.
        long end = System.currentTimeMillis() + 2000;
        Harness.waitFor("calls in flight", () -> System.currentTimeMillis() > end);
    }

    /** J28's second half: the venue checked the user out elsewhere; opening its playlist says so and goes to venues. */
    @Test
    public void notCheckedInAlertsAndSwitchesToVenues() {
        Harness.signUp("Venue User");
        // Checks in to venue 1 through the API before the main screen opens.
        call(h -> JalsatraAPI.checkin(1, h));
        // Permission is granted before the main screen is built, and a location is set right
        // after.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.fix(40.7128, -74.0060);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        Harness.waitFor("the tabs and venue", () -> tabs.getVisibility() == View.VISIBLE && DB.currentVenue != null);
        // Checks out through the API, outside the app, so the app still acts as checked in.
        call(h -> JalsatraAPI.checkout(1, h));
        // Opening the playlist tab is what reveals the check-out.
        tabs.findViewById(R.id.nav_graph_playlist).performClick();
        Harness.waitFor("the checked-out alert", () -> ShadowDialog.getLatestDialog() != null
                && Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(s(R.string.checked_auth_automat_text)));
        // The alert must show both of its strings.
        assertTrue(Harness.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(s(R.string.checked_auth_automat)));
        assertNull(DB.currentVenue);
        // After the alert, the venues tab is the selected one.
        assertEquals(R.id.nav_graph_venues, tabs.getSelectedItemId());
    }

    /** Empty or differing fields are marked on the form and nothing goes to the server. */
    @Test
    public void formsRefuseEmptyAndDifferingFieldsWithoutSending() {
        // This token is never sent, because the form refuses its input first.
        AuthActivity auth = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.localhost/users/passwords/edit?token=unsent")));
        View reset = screen(auth, ResetPasswordFragment.class);
        type(reset, R.id.password, "one");
        type(reset, R.id.confirm_password, "two");
        reset.findViewById(R.id.saveButton).performClick();
        // Passwords that differ mark the confirm field with the mismatch message.
        assertEquals(s(R.string.password_not_same), error(reset, R.id.confirm_password));
        // Nothing was sent: there is no loader and no toast.
        assertNothingSent(auth);

        reset.findViewById(R.id.back).performClick();
        screen(auth, AuthFragment.class).findViewById(R.id.registerButton).performClick();
        View register = screen(auth, RegisterFragment.class);
        type(register, R.id.email, email);
        type(register, R.id.password, "pass");
        register.findViewById(R.id.registerButton).performClick();
        // The empty username is marked, even though email and password are filled.
        assertEquals(s(R.string.auth_empty), error(register, R.id.username));
        assertNothingSent(auth);

        register.findViewById(R.id.back).performClick();
        screen(auth, AuthFragment.class).findViewById(R.id.loginButton).performClick();
        View login = screen(auth, LoginFragment.class);
        type(login, R.id.email, email);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals(s(R.string.auth_empty), error(login, R.id.password));
        // Only the empty field is marked; the filled email carries no error.
        assertNull(error(login, R.id.email));
        assertNothingSent(auth);

        login.findViewById(R.id.forgot).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Send with an empty email shows a toast instead of a field error.
        dialog.findViewById(R.id.send).performClick();
        assertEquals(s(R.string.auth_empty), ShadowToast.getTextOfLatestToast());
        // Running pending main-thread work first means a dismissal posted for later would already
        // have happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
    }

    /** The server's refusals reach the user as their own toasts, and the form stays. */
    @Test
    public void refusedRegistrationAndLoginShowTheirToasts() {
        AuthActivity auth = launch(null);
        screen(auth, AuthFragment.class).findViewById(R.id.registerButton).performClick();
        View register = screen(auth, RegisterFragment.class);
        type(register, R.id.username, "Ana Again");
        type(register, R.id.email, "ana@example.com");
        type(register, R.id.password, "pass");
        // The server refuses this address as already taken, and the form stays, so the next tap
        // with a malformed address gets the invalid-address toast.
        assertEquals(s(R.string.register_email_already_taken), toastAfter(register.findViewById(R.id.registerButton)));
        type(register, R.id.email, "not-an-email");
        assertEquals(s(R.string.register_email_invalid), toastAfter(register.findViewById(R.id.registerButton)));

        register.findViewById(R.id.back).performClick();
        screen(auth, AuthFragment.class).findViewById(R.id.loginButton).performClick();
        View login = screen(auth, LoginFragment.class);
        type(login, R.id.email, "ana@example.com");
        type(login, R.id.password, "not-secret1");
        // The wrong password brings the credentials toast, and the loader goes away afterwards.
        assertEquals(s(R.string.wrong_credentials), toastAfter(login.findViewById(R.id.loginButton)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaderShown(auth));
        // A loader removed before it is drawn, or drawn over by a newer one, leaves none behind.
        LoaderView.prepare(auth, auth.findViewById(R.id.main)).render();
        LoaderView.remove();
        LoaderView.prepare(auth, auth.findViewById(R.id.main)).render();
        LoaderView.prepare(auth, auth.findViewById(R.id.main)).render();
        LoaderView.remove();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaderShown(auth));
        // None of the refusals started an activity or stored a user.
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertNull(User.getLogged());
    }

    private AuthActivity launch(Intent intent) {
        Harness.leaveMain();
        return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
    }

    /** Waits until the given screen shows in the auth screen's content and returns its view. */
    private View screen(AuthActivity auth, Class<? extends Fragment> type) {
        // An array is used because the lambda assigns the fragment it finds.
        Fragment[] shown = new Fragment[1];
        // The fragment must be both in the content container and resumed, so its views are
        // attached and respond to clicks.
        Harness.waitFor(type.getSimpleName(), () -> type.isInstance(shown[0] = auth.getSupportFragmentManager()
                .findFragmentById(R.id.content)) && shown[0].isResumed());
        return shown[0].requireView();
    }

    /** No line of the device log holds the password. */
    private static void notLogged(String password) {
        // String.valueOf handles a null message; the message itself is shown if the assertion
        // fails.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, String.valueOf(item.msg).contains(password));
    }

    /** From the auth screen: log in, type the email and password, tap log in; waits for the main screen. */
    private void logIn(AuthActivity auth, View start, String password) {
        // The start screen's login button leads to the login form.
        start.findViewById(R.id.loginButton).performClick();
        View form = screen(auth, LoginFragment.class);
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        form.findViewById(R.id.loginButton).performClick();
        started(auth, MainActivity.class);
    }

    /** Waits until the activity started the given one; returns its intent. */
    private Intent started(Activity from, Class<? extends Activity> type) {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity returns each started intent only once, so intents for other
        // activities are used up and dropped until one for the wanted class appears.
        Harness.waitFor(type.getSimpleName() + " to start", () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null
                && intent[0].getComponent().getClassName().equals(type.getName()));
        return intent[0];
    }

    private boolean loaderShown(AuthActivity auth) {
        // The main layout holds two children of its own; a third one is the loader.
        return ((ViewGroup) auth.findViewById(R.id.main)).getChildCount() > 2;
    }

    private void assertNothingSent(AuthActivity auth) {
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaderShown(auth));
        // Any toast, such as a server refusal, would mean a request went out.
        assertNull(ShadowToast.getLatestToast());
    }

    private String toastAfter(View button) {
        // Toasts are counted before the click, so a toast left over from an earlier step is not
        // taken as the answer.
        int before = ShadowToast.shownToastCount();
        button.performClick();
        Harness.waitFor("a toast", () -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static CharSequence error(View form, int id) {
        CharSequence error = ((EditText) form.findViewById(id)).getError();
        // Returns null when the field has no error; otherwise plain text, so it compares equal to
        // a string resource.
        return error == null ? null : error.toString();
    }

    private static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static RequestParams params(String... pairs) {
        RequestParams params = new RequestParams();
        // Strings are read as key, value pairs: ("email", e) gives one parameter, and an odd count
        // fails on the last key.
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        return params;
    }

    /** Makes a call through the app's API and returns what the server answered. */
    private static JSONObject call(Consumer<ResponseHandler> request) {
        JSONObject[] answer = new JSONObject[1];
        // Both outcomes fill the answer, so a refusal is returned the same way as a success.
        request.accept(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            @Override public void onFailure(JSONObject json) { answer[0] = json; }
        });
        Harness.waitFor("the server's answer", () -> answer[0] != null);
        return answer[0];
    }

    /** The token of the last reset link the server replacement mailed to the address. */
    private static String resetToken(String email) throws Exception {
        // The mailbox file lies in the same folder as the trust store named by the
        // javax.net.ssl.trustStore property.
        Path mailbox = Path.of(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("mailbox.txt");
        String token = null;
        for (String line : Files.readAllLines(mailbox)) {
            // Each line is the address, a space, then the link; every match overwrites the token,
            // so the last link for the address wins, and no match leaves null.
            if (line.startsWith(email + " ")) token = Uri.parse(line.substring(email.length() + 1)).getQueryParameter("token");
        }
        return token;
    }
}
