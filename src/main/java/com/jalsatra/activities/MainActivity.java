/*
 * Hosts the signed-in app: a bottom bar over five navigation graphs, a location search that gates
 * the venue tabs, the user's ActionCable channel, and shared handlers for playlist actions and
 * activity results. On create it runs any pending deep link, starts the API session, schedules
 * background jobs and shows a "searching for location" overlay. showVenues removes that overlay
 * and reveals the bar when a fix arrives, when GPS is off, or after a 10 second timeout. Fragments
 * reach this activity through the static self, and shown() finds the fragment now in a container
 * so that results and socket messages can be forwarded to it.
 */
package com.jalsatra.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;

import com.facebook.CallbackManager;
import com.ralvovio.framework.FD;
import com.ralvovio.framework.events.Event;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.hosopy.actioncable.ActionCable;
import com.hosopy.actioncable.Channel;
import com.hosopy.actioncable.Consumer;
import com.hosopy.actioncable.Subscription;
import com.jalsatra.Config;
import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.fragments.BuyPlanFragment;
import com.jalsatra.fragments.MainFragment;
import com.jalsatra.fragments.PlansFragment;
import com.jalsatra.fragments.PlaylistFragment;
import com.jalsatra.fragments.ProfileFragment;
import com.jalsatra.fragments.SpotifyFragment;
import com.jalsatra.helpers.DeepLink;
import com.jalsatra.helpers.DelayAction;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.NavigationExtensionKt;
import com.jalsatra.helpers.NavigationListener;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.UploadImageHelper;
import com.jalsatra.helpers.Util;
import com.jalsatra.helpers.alerts.PickSongAlert;
import com.jalsatra.helpers.alerts.ShareSongAlert;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.models.Song;
import com.jalsatra.models.User;
import com.jalsatra.models.Venue;
import com.jalsatra.services.PlaylistWebSocket;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import dagger.hilt.android.AndroidEntryPoint;

import io.sentry.Sentry;

import java.net.URI;
import java.util.Arrays;

import javax.inject.Inject;

import org.json.JSONObject;

@AndroidEntryPoint
public class MainActivity extends Hilt_MainActivity implements NavigationListener {
    /**
     * Set to the newest instance in onCreate and not cleared in onDestroy.
     */
    public static MainActivity self;
    private static final String TAG = "MainActivity";
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest mLocationRequest;
    private Location currentLocation;
    private static final int LOCATION_PERMISSIONS_REQUEST = 1001;
    /**
     * Created once per process; onActivityResult hands every result to it.
     */
    public static CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Set by fromBgDelay when the bar was already revealed after a return from background, so
     * locationDelay does not act.
     */
    private boolean canceled = false;
    /**
     * Pending link stored by LinkRun before the auth flow; onCreate runs it once and clears it.
     */
    public static DeepLink deep;
    private RelativeLayout overContent;
    private Consumer consumer;
    private Subscription userSubscription;
    public NavController navController;
    /**
     * Set when the 10 second timeout revealed venues before any fix arrived.
     */
    private boolean delayed;
    private LocationManager manager;
    private BottomNavigationView bottomNavigation;

    @Inject
    public PlaylistWebSocket playlistWebSocket;

    /**
     * Clicking the overlay hides the search keyboard.
     */
    View.OnClickListener closeKeyboard = v -> Toolbar.hideSearchKeyboard();

    /**
     * Runs 500 ms after location updates start. If MainFragment reports a return from background,
     * it shows the bar at once, sets canceled so the timeout stays idle, and clears the flag.
     */
    Runnable fromBgDelay = new Runnable() {
        @Override
        public void run() {
            if (MainFragment.fromBg) {
                bottomNavigation.setVisibility(View.VISIBLE);
                canceled = true;
                MainFragment.fromBg = false;
            }
        }
    };

    /**
     * Each update clears the overlay and then goes through locationFound, the same path as the
     * last known location.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            if (result == null) {
                return;
            }
            InfoView.removeFrom(overContent);
            Location location = result.getLastLocation();
            locationFound(location);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        overContent = findViewById(R.id.overContent);
        bottomNavigation = findViewById(R.id.bottom_navigation);

        // On a fresh start the bar is wired here and hidden until showVenues. After recreation,
        // onRestoreInstanceState wires it instead.
        if (savedInstanceState == null) {
            setupNavigationBar();
            bottomNavigation.setVisibility(View.GONE);
        }

        self = this;
        // A pending deep link runs once and is then cleared, so a later creation does not repeat
        // it.
        if (deep != null) {
            deep.run(this);
            deep = null;
        }

        // No venue counts as checked in until startResponse reports the server's venue.
        DB.currentVenue = null;
        // Needs a logged-in user, since setupSentry reads User.getLogged() directly.
        setupSentry();

        // Asks for updates every 10 s, at most every 5 s, at high accuracy. The same request is
        // reused by each startGettingLocation call.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10 * 1000);
        mLocationRequest.setFastestInterval(5 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        requestLocation();
        JalsatraAPI.start(startResponse);
        // Only on API 21 and later; existing jobs are cancelled before the schedule is made again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Util.cancelAllJobs(getApplicationContext());
            Util.scheduleJob(getApplicationContext());
        }
        // The overlay stays until showVenues or the location callback removes it.
        InfoView.prepare(this, overContent, getString(R.string.searching_for_location))
                .icon(R.drawable.ic_location_arrow)
                .subtext(getString(R.string.searching_for_location_sub))
                .loading(true)
                .render();
        FD.view().click(this, closeKeyboard, R.id.overContent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setupNavigationBar();
    }

    /**
     * Reached from several paths (a fix found, GPS off, the timeout, a return from background), so
     * it may run more than once.
     */
    void showVenues() {
        Log.i(TAG, "showVenues: ");
        InfoView.removeFrom(overContent);
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    /**
     * Each listed graph becomes one tab hosted in nav_host_fragment_container. navController holds
     * the latest controller the returned value emits; before the first emission it is null, and
     * navigateTo and navigateUp do nothing.
     */
    void setupNavigationBar() {
        Log.i("nav", "bbb");
        NavigationExtensionKt.setupWithNavController(bottomNavigation, Arrays.asList(
                R.navigation.nav_graph_venues,
                R.navigation.nav_graph_coins,
                R.navigation.nav_graph_playlist,
                R.navigation.nav_graph_notifications,
                R.navigation.nav_graph_profile
        ), getSupportFragmentManager(), R.id.nav_host_fragment_container, getIntent())
                .observe(this, navController -> {
                    this.navController = navController;
                    Log.i("nav", "aaa");
                });
    }

    /**
     * Tags error reports with the logged user's id, name and email, plus environment "app".
     */
    private void setupSentry() {
        User user = User.getLogged();
        io.sentry.protocol.User userSentry = new io.sentry.protocol.User();
        userSentry.setId(String.valueOf(user.getMooziId()));
        userSentry.setUsername(user.getName());
        userSentry.setEmail(user.getEmail());
        Sentry.setUser(userSentry);
        Sentry.setTag("environment", "app");
    }

    private boolean isLocationGrant() {
        return ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
    }

    @SuppressLint("MissingPermission")
    private void requestLocation() {
        if (!isLocationGrant()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showPermissionDialog();
            } else {
                requestLocationPermissions();
            }
        } else {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showVenues();
                runGpsChecker();
            } else {
                new Handler().postDelayed(fromBgDelay, 500);
                new Handler().postDelayed(locationDelay, 10000);
                startGettingLocation();
            }
        }
    }

    /**
     * Has only a positive button, which goes on to the system permission request.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_location_permission)
                .setMessage(R.string.text_location_permission)
                .setPositiveButton(R.string.ok, (dialog, which) -> requestLocationPermissions())
                .create().show();
    }

    /**
     * Polls once a second until GPS is on or the activity is destroyed. It then starts location if
     * permission is held, else goes back through requestLocation to ask.
     */
    private void runGpsChecker() {
        Log.i(TAG, "runGpsChecker");
        if (isDestroyed()) return;
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            new Handler().postDelayed(this::runGpsChecker, 1000);
        } else if (isLocationGrant()) {
            startGettingLocation();
        } else {
            requestLocation();
        }
    }

    @SuppressLint("MissingPermission")
    private void startGettingLocation() {
        Log.i(TAG, "startGettingLocation");
        // Permission is checked again because runGpsChecker can reach this later, after permission
        // may have changed.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return; // Manifest.permission is not granted
        }
        // The last known fix may arrive first; continuous updates then follow through
        // mLocationCallback.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this::locationFound);
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i("onRequestPermission", "1 " + requestCode + " " + Arrays.toString(grantResults));
        switch (requestCode) {
            // The storage request belongs to ProfileFragment. It is forwarded when that fragment is
            // shown in R.id.content.
            case UploadImageHelper.REQUEST_EXTERNAL_STORAGE:
                ProfileFragment profile = (ProfileFragment) shown(R.id.content);
                if (profile != null) {
                    profile.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            case LOCATION_PERMISSIONS_REQUEST:
                // Only a grant retries. A denial, or a request cut short with no answer, leaves
                // location unrequested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
        }
    }

    /**
     * A null fix, as when no last known location exists, is ignored. Otherwise it reveals venues,
     * stores the location here and in DB, and publishes it on the "location" event; every update
     * repeats this.
     */
    private void locationFound(Location location) {
        if (location == null) {
            return;
        }
        Log.i("location", location.getLatitude() + " " + location.getLongitude());
        showVenues();
        currentLocation = location;
        DB.currentLocation = location;
        Event.optPublish("location", location);
    }

    /**
     * Ten seconds after updates start, reveals venues even with no fix, unless fromBgDelay already
     * did.
     */
    Runnable locationDelay = new Runnable() {
        @Override
        public void run() {
            if (currentLocation == null && !canceled) {
                showVenues();
                delayed = true;
            }
        }
    };

    /**
     * Shows a cancellable overlay. After 3 s, unless DelayAction reports a cancel, it runs the
     * action and removes the overlay.
     */
    public void delayPlaylistAction(final int action, final Song song) {
        DelayAction.prepare(this, overContent, action, song)
                .render();

        new Handler().postDelayed(() -> {
            if (!DelayAction.isCanceled()) {
                makePlaylistAction(action, song);
                DelayAction.remove();
            }
        }, 3000);
    }

    /**
     * Requires a checked-in venue. PickSongAlert.DEDICATE dedicates to song.dedicatedTo. The add_to_queue and
     * play_it_now menu ids queue or play the song.
     */
    public void makePlaylistAction(final int action, final Song song) {
        // Checked when the action runs, so after a delay the check-in is read at the end of the
        // wait.
        if (DB.currentVenue == null) {
            Toast.makeText(this, R.string.checkin_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // The three checks are independent; an action id matching none of them sends no request.
        // Dedicate and play-now share playlistActionResponse, while add-to-queue has its own, so
        // its errors carry the add-to-queue title.
        if (action == PickSongAlert.DEDICATE) {
            JalsatraAPI.dedicate(DB.currentVenue.getId(), song.getExternalId(), song.dedicatedTo, playlistActionResponse);
        }
        if (action == R.id.add_to_queue) {
            JalsatraAPI.addToQueue(DB.currentVenue.getId(), song.getExternalId(), addToQueueActionResponse);
        }
        if (action == R.id.play_it_now) {
            JalsatraAPI.playNow(DB.currentVenue.getId(), song.getExternalId(), playlistActionResponse);
        }
    }

    /**
     * The fragment shown in the container: the activity's own, else the one in the selected tab's navigation host
     * (for R.id.content, that tab's current screen).
     */
    public Fragment shown(int id) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(id);
        Fragment host = getSupportFragmentManager().getPrimaryNavigationFragment();
        if (fragment == null && host != null) {
            FragmentManager child = host.getChildFragmentManager();
            fragment = id == R.id.content ? child.getPrimaryNavigationFragment() : child.findFragmentById(id);
        }
        // Null when neither level has a fragment. instanceof checks by callers then treat it as no
        // match.
        return fragment;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    /**
     * On success it saves the user from "user" and replaces favorites only when that array is
     * present. It clears the stored "playlist_fragment" pref, sets or clears the checked-in venue,
     * and updates the badge; a missing count reads as 0 and hides it. Failure does nothing, so
     * earlier DB state stays.
     */
    ResponseHandler startResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            User.save(new User(response.optJSONObject("user")));
            if (response.optJSONArray("favorites") != null) {
                DB.favorites = Song.initAll(response.optJSONArray("favorites"));
            }
            FD.prefs().set("playlist_fragment", (String) null);

            if (response.optJSONObject("venue") != null) {
                DB.currentVenue = new Venue(response.optJSONObject("venue"));
            } else {
                DB.currentVenue = null;
            }

            notificationsBadge(response.optInt("unread_notifications_count"));
        }

        @Override
        public void onFailure(JSONObject response) {

        }
    };

    /**
     * Null until the first onResume builds a consumer.
     */
    public Consumer getConsumer() {
        return consumer;
    }

    /**
     * Only "credits" messages act: the logged user's votes are rebuilt from the message and saved,
     * and handed to the coins screen when it is shown.
     */
    Subscription.ReceivedCallback messageReceived = data -> {
        JsonObject message = data.getAsJsonObject();
        Log.i("messageReceived", data.toString());
        if (message.get("type").getAsString().equals("credits")) {
            User user = User.getLogged();
            if (user != null) {
                user.setupVotes(Config.convertJson(message));
                User.save(user);
            }
            // Before the bar's controller or a destination exists, only the save above takes
            // effect.
            if (navController != null) {
                NavDestination destination = navController.getCurrentDestination();
                if (destination != null) {
                    int id = destination.getId();
                    if (id == R.id.plansFragment) {
                        // The fragment update is posted to the UI thread. The save above runs on
                        // whichever thread delivered the message.
                        runOnUiThread(() -> {
                            Fragment fragment = shown(R.id.content);
                            if (fragment instanceof PlansFragment) ((PlansFragment) fragment).setupVotes(user);
                        });
                    }
                }
            }
        }
    };

    /**
     * On success, refreshes the playlist if that screen is showing. On failure, message
     * "already_in_playlist" gets its own text and any other failure a generic error, both under
     * the play-it-now title, which dedicate also uses.
     */
    ResponseHandler playlistActionResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            Fragment fragment = shown(R.id.content);
            if (fragment instanceof PlaylistFragment) {
                Log.i("playlistActionResponse", "REFRESH");
                ((PlaylistFragment) fragment).refresh();
            }
        }

        @Override
        public void onFailure(JSONObject response) {
            if (response.optString("message").equals("already_in_playlist")) {
                new TextAlert(MainActivity.this, MainActivity.this.getString(R.string.play_it_now_title), MainActivity.this.getString(R.string.playlist_action_in_playlist));
            } else {
                new TextAlert(MainActivity.this, MainActivity.this.getString(R.string.play_it_now_title), MainActivity.this.getString(R.string.playlist_action_error));
            }
        }
    };
    /**
     * Same as playlistActionResponse, but under the add-to-queue title.
     */
    ResponseHandler addToQueueActionResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            Fragment fragment = shown(R.id.content);
            if (fragment instanceof PlaylistFragment) {
                Log.i("playlistActionResponse", "REFRESH");
                ((PlaylistFragment) fragment).refresh();
            }
        }

        @Override
        public void onFailure(JSONObject response) {
            if (response.optString("message").equals("already_in_playlist")) {
                new TextAlert(MainActivity.this, MainActivity.this.getString(R.string.add_to_queue_title), MainActivity.this.getString(R.string.playlist_action_in_playlist));
            } else {
                new TextAlert(MainActivity.this, MainActivity.this.getString(R.string.add_to_queue_title), MainActivity.this.getString(R.string.playlist_action_error));
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("AA", "onActivityResult " + requestCode + " " + resultCode + " " + data);
        if (requestCode == SpotifyFragment.REQUEST_CODE) {
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
            Fragment fragment = shown(R.id.content);
            if (fragment instanceof SpotifyFragment) {
                SpotifyFragment spotifyFragment = (SpotifyFragment) fragment;
                // Only a TOKEN response passes its token; every other type counts as a cancel. The
                // result is dropped if the Spotify screen is no longer shown.
                if (response.getType() == AuthenticationResponse.Type.TOKEN) {
                    spotifyFragment.onResult(response.getAccessToken());
                } else {
                    spotifyFragment.onCancel();
                }
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == ProfileFragment.REQUEST_IMAGE_CAPTURE) {
            ProfileFragment profile = (ProfileFragment) shown(R.id.content);
            profile.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == BuyPlanFragment.REQUEST_PAYMENT_METHOD) {
            BuyPlanFragment planFragment = (BuyPlanFragment) shown(R.id.subContent);
            planFragment.onActivityResult(requestCode, resultCode, data);
        }
        if (resultCode == Activity.RESULT_OK && requestCode == ShareSongAlert.SHARE_TWITTER_REQUEST_CODE) {
            JalsatraAPI.socialPost("twitter", JalsatraAPI.simpleResponseHandler);
        }
        // Every result, whatever its code, also goes to the shared callbackManager.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The cable token from prefs goes in the "token" query. Each resume builds a new
            // consumer with up to 100 reconnection attempts, after closing the earlier one. On
            // failure, getConsumer keeps returning the earlier value.
            if (consumer != null) consumer.disconnect();
            URI uri = new URI(Config.getWebsocketUrl() + "?token=" + FD.prefs().get("cableToken"));

            Consumer.Options options = new Consumer.Options();
            options.reconnection = true;
            options.reconnectionMaxAttempts = 100;

            consumer = ActionCable.createConsumer(uri, options);
            consumer.connect();

            Channel usersChannel = new Channel("UsersChannel");
            // Only the UsersChannel subscription is kept; its messages go to messageReceived.
            userSubscription = consumer.getSubscriptions().create(usersChannel);
            userSubscription.onReceived(messageReceived);
        } catch (Exception e) {
            e.printStackTrace();
            Sentry.captureException(e);
        }
    }

    @Override
    protected void onStop() {
        // Clears BuyPlanFragment's static payment choice each time the activity leaves the screen,
        // so a later purchase starts with none selected.
        super.onStop();
        BuyPlanFragment.selectedSource = null;
        BuyPlanFragment.selectedCard = null;
    }

    @Override
    public void navigateTo(int destination) {
        // Navigates with an empty Bundle.
        navigateTo(destination, new Bundle());
    }

    @Override
    public void navigateTo(int destination, Bundle args) {
        // Ignored until the tab bar's controller has arrived.
        if (navController == null) {
            return;
        }
        navController.navigate(destination, args);
    }

    @Override
    public void navigateUp() {
        // A child shown over the tabs is left first, as Back leaves it.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        if (navController == null) {
            return;
        }
        navController.navigateUp();
    }

    /**
     * The badge is visible only for counts above zero: 3 shows "3", while 0 hides it. The colour
     * is set again on each call.
     */
    @Override
    public void notificationsBadge(int count) {
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.nav_graph_notifications);
        badge.setVisible(count > 0);
        badge.setNumber(count);
        badge.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent));
    }

    @Override
    protected void onDestroy() {
        // Closes the playlist socket and the cable, stops location updates, and clears InfoView's
        // static state. runGpsChecker's own isDestroyed check ends its polling.
        super.onDestroy();
        playlistWebSocket.disconnectFromSocket();
        if (consumer != null) consumer.disconnect();
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        InfoView.cleanUp();
    }

    @Override
    public void changeGraph(int id) {
        // Selecting the item switches tabs the same way as tapping it.
        bottomNavigation.setSelectedItemId(id);
    }
}
