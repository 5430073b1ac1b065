package com.jalsatra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.models.User;
import com.loopj.android.http.RequestParams;
import com.ralvovio.framework.FD;
import com.ralvovio.framework.api.ResponseHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: runs the main looper while the app waits on the server replacement, and reads screens. */
public final class Harness {
    private Harness() {}

    /** Holds search fields' debounce on a clock nobody advances: no search of a screen that is gone fires later. */
    public static final class StillSearches extends org.junit.rules.ExternalResource {
        @Override protected void before() {
            io.reactivex.rxjava3.plugins.RxJavaPlugins.setComputationSchedulerHandler(
                    scheduler -> new io.reactivex.rxjava3.schedulers.TestScheduler());
        }

        @Override protected void after() {
            io.reactivex.rxjava3.plugins.RxJavaPlugins.reset();
        }
    }

    /** Runs the main looper (and advances its clock a little) until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * A main screen of an earlier test is gone: its venue socket stops and the jobs it has delayed run out while it is
     * still the app's screen; then its calls still in flight find no screen to sign a new user out of.
     */
    public static void leaveMain() {
        if (MainActivity.self != null) {
            MainActivity.self.playlistWebSocket.disconnectFromSocket();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        }
        MainActivity.self = null;
    }

    /** Registers a fresh user through the app's API and stores it as the app does after registration. */
    public static User signUp(String name) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("email", name.toLowerCase().replace(' ', '.') + System.nanoTime() + "@example.com");
        params.put("password", "secret1");
        return signIn("register", handler -> JalsatraAPI.register(params, handler));
    }

    /** Logs a (seed) user in through the app's API and stores it as the app does after a login. */
    public static User logIn(String email, String password) {
        RequestParams params = new RequestParams();
        params.put("email", email);
        params.put("password", password);
        return signIn("login", handler -> JalsatraAPI.login(params, handler));
    }

    /** Sends the sign-in call and stores the answer's keys, cable token and user as the auth screens do. */
    private static User signIn(String what, Consumer<ResponseHandler> call) {
        leaveMain();
        JSONObject[] answer = new JSONObject[1];
        call.accept(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            @Override public void onFailure(JSONObject json) { throw new AssertionError(what + " failed: " + json); }
        });
        waitFor(what, () -> answer[0] != null);
        FD.prefs().set("privateKey", answer[0].optString("private_key"));
        FD.prefs().set("publicKey", answer[0].optString("public_key"));
        FD.prefs().set("cableToken", answer[0].optString("cable_token"));
        User.save(new User(answer[0]));
        return User.getLogged();
    }

    /**
     * Signs a fresh user up, grants location as the system would, opens the main screen and hands it a GPS fix at the
     * server replacement's test location; returns once the tabs show.
     */
    public static MainActivity openMain(String name) {
        signUp(name);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(40.7128, -74.0060);
        waitFor("the tabs", () -> main.navController != null
                && main.findViewById(R.id.bottom_navigation).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The device's GPS reports a fix. */
    public static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * A finger pulls the list down from its top and lets go. Robolectric does not draw, so the spinner's view
     * animation, whose end starts the refresh, is ended here as a drawn frame would end it.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) {
        long down = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f, bottom = layout.getHeight() * 0.8f;
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= bottom; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, bottom, 0));
        View spinner = ReflectionHelpers.getField(layout, "mCircleView");
        waitFor("the spinner to settle", () -> layout.isRefreshing() && spinner.getAnimation() == null);
        ReflectionHelpers.callInstanceMethod(View.class, spinner, "onAnimationEnd");
    }

    /**
     * Pulls to refresh while the app's calls go to a path the server replacement refuses; waits until the spinner
     * stops and the screen tells of the server problem. The app's calls reach the API again afterwards.
     */
    public static void failedRefresh(SwipeRefreshLayout layout, View screen) {
        String url = ReflectionHelpers.getStaticField(com.jalsatra.api.API.class, "URLv2");
        ReflectionHelpers.setStaticField(com.jalsatra.api.API.class, "URLv2", url.replaceFirst("/api/v2/$", "/api/v0/"));
        try {
            pullToRefresh(layout);
            waitFor("the failed refresh to end", () -> !layout.isRefreshing()
                    && texts(screen).contains(screen.getContext().getString(R.string.server_problem)));
        } finally {
            ReflectionHelpers.setStaticField(com.jalsatra.api.API.class, "URLv2", url);
        }
    }

    /** Starts the activity the given activity started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Every shown text below the view, in drawing order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
