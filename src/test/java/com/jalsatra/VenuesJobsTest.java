/*
 * Drives the main screen end to end, with every API call answered by the server the app reaches.
 * It covers the start call, the location permission, tab stacks, credits over the sockets, the
 * venues list with search and refresh, the map, the playlist preview, and venue check-in and
 * check-out. Location fixes enter through the shadow LocationManager via fix. Before each test the
 * Rx computation scheduler is swapped for the typing TestScheduler, and it is restored afterwards.
 * Helpers find the current fragment, list rows, map marker views and server answers, and the tests
 * poll them through Harness.waitFor.
 */
package com.jalsatra;

import static com.jalsatra.Harness.texts;
import static com.jalsatra.Harness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.hosopy.actioncable.Subscription;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.fragments.NotificationsFragment;
import com.jalsatra.fragments.PlansFragment;
import com.jalsatra.fragments.PlaylistFragment;
import com.jalsatra.fragments.ProfileFragment;
import com.jalsatra.fragments.VenueFragment;
import com.jalsatra.fragments.VenuesFragment;
import com.jalsatra.fragments.VenuesMapFragment;
import com.jalsatra.models.User;
import com.jalsatra.models.Venue;
import com.jalsatra.viewmodels.PlaylistViewModel;
import com.ralvovio.framework.api.ResponseHandler;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** J7-J11: main screen, venues list and search, venues map, playlist preview, venue details and check-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class VenuesJobsTest {
    /**
     * The single permission the main screen is expected to request; it is compared with the
     * request the shadow activity records.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Static count of fixes sent so far; each call to fix raises it and uses it to push the fix's
     * elapsed time further ahead.
     */
    private static long fixes;
    /** The clock of the toolbar search's debounce: the test lets typing settle. */
    private final TestScheduler typing = new TestScheduler();

    @Before
    public void searchClock() {
        // Every RxJava request for the computation scheduler now gets the typing clock, so the
        // search debounce fires only when a test calls typing.advanceTimeBy, never on real time.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> typing);
    }

    @After
    public void resetSearchClock() {
        // Drops the scheduler handler so later tests get RxJava's own schedulers again.
        RxJavaPlugins.reset();
    }

    @Test
    public void mainScreenStartsLocatesSwitchesTabsAndTakesCredits() throws Exception {
        Harness.signUp("Main User");
        // Checks in at venue 1 through the API before the screen exists, so the start call finds
        // venue 1 as the current venue.
        call(h -> JalsatraAPI.checkin(1, h));
        JSONObject favorite = new JSONObject().put("song_id", "5");
        // Adds song 5 to the favorites on the server first; after start its name is expected as
        // the first stored favorite.
        call(h -> JalsatraAPI.addToFavorites(favorite, h));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        View overlay = main.findViewById(R.id.overContent);
        // Before any fix arrives, the overlay shows the searching notice.
        assertTrue(texts(overlay).contains(main.getString(R.string.searching_for_location)));

        // The start call: the stored user (51 coins after the check-in reward), favorites, venue, unread badge.
        waitFor("the start call", () -> tabs.getBadge(R.id.nav_graph_notifications) != null);
        // Two unread notifications are held for this user, and the badge shows that number.
        assertEquals(2, tabs.getBadge(R.id.nav_graph_notifications).getNumber());
        assertTrue(tabs.getBadge(R.id.nav_graph_notifications).isVisible());
        assertEquals(51, User.getLogged().getAvailableCoins());
        assertEquals(1, DB.currentVenue.getId());
        assertEquals("Neon Heartbeat", DB.favorites.get(0).getName());

        // The system asks for location; granted, the fused stand-in hands on the fix and the venues load for it.
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // 1001 is the request code the main screen uses when it asks for location.
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(LOCATION, asked.requestedPermissions);
        // Grants in the shadow application before delivering the result, so any permission check
        // the handler makes sees the grant.
        shadowOf(main.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(1001, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED});
        // A request cut short hands back no answers; nothing follows.
        main.onRequestPermissionsResult(1001, new String[0], new int[0]);
        // A fix in New York; the venue rows and their distances are computed from it.
        fix(40.7128, -74.0060);
        // Waits for both the row and its distance text, since a row can appear before its distance
        // is filled in.
        waitFor("venues near the fix", () -> row(main, "The Blue Room") != null
                && ((TextView) row(main, "The Blue Room").findViewById(R.id.distance)).getText().length() > 0);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertFalse(texts(overlay).contains(main.getString(R.string.searching_for_location)));

        // Five tabs, each keeping its own stack.
        row(main, "The Blue Room").performClick();
        // Opens a venue on the venues tab; coming back to this tab at the end must show
        // VenueFragment again, which proves the tab kept its stack.
        screen(main, VenueFragment.class);
        int[] graphs = {R.id.nav_graph_coins, R.id.nav_graph_playlist, R.id.nav_graph_notifications, R.id.nav_graph_profile};
        Class<?>[] screens = {PlansFragment.class, PlaylistFragment.class, NotificationsFragment.class, ProfileFragment.class};
        // For each other tab: click it, wait until its start screen is current, and check that
        // navController now holds that tab's graph.
        for (int i = 0; i < graphs.length; i++) {
            tabs.findViewById(graphs[i]).performClick();
            screen(main, screens[i]);
            assertEquals(graphs[i], main.navController.getGraph().getId());
        }
        tabs.findViewById(R.id.nav_graph_venues).performClick();
        screen(main, VenueFragment.class);

        // A vote over the venue's socket makes the server send credits on the users channel: the stored balances follow.
        // Back from the background, the screen's users socket is made anew and the earlier one is closed.
        Field field = MainActivity.class.getDeclaredField("userSubscription");
        field.setAccessible(true);
        boolean[] earlier = {false};
        ((Subscription) field.get(main)).onReceived(data -> earlier[0] = true);
        // Pausing and resuming replaces the users subscription; the next read of the field returns
        // the new one.
        controller.pause().resume();
        boolean[] confirmed = {false};
        ((Subscription) field.get(main)).onConnected(() -> confirmed[0] = true);
        // The vote targets the last song in venue 1's current playlist, through its playback_id.
        JSONArray playlist = call(h -> JalsatraAPI.currentPlaylist(1, h)).getJSONArray("data");
        JsonObject vote = new JsonObject();
        vote.addProperty("playback_id", playlist.getJSONObject(playlist.length() - 1).getInt("playback_id"));
        vote.addProperty("venue_id", 1);
        main.playlistWebSocket.connectToSocket(1);
        // Both channels must be connected before voting; otherwise the credits message could
        // arrive before the users channel listens.
        waitFor("both channels", () -> confirmed[0]
                && Integer.valueOf(PlaylistViewModel.SOCKET_STATUS_CONNECTED).equals(main.playlistWebSocket.getConnectionStatus().getValue()));
        main.playlistWebSocket.sendByWebSocket(vote, "up");
        // An up vote moves one coin: 51 available and 0 blocked become 50 and 1.
        waitFor("credits after the vote", () -> stored(50, 1));
        main.playlistWebSocket.sendByWebSocket(vote, "down");
        // A down vote on the same playback gives the coin back: 51 and 0.
        waitFor("credits after taking it back", () -> stored(51, 0));
        assertFalse("the earlier users socket still got credits", earlier[0]);

        // Once the screen is gone, fixes no longer reach it.
        controller.pause().stop().destroy();
        fix(30.0, -40.0);
        // Runs queued main-looper work, so any delivery of the fix would already have happened
        // before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The location still has the New York latitude, so the fix at 30.0 did not reach the
        // destroyed activity.
        assertEquals(40.7128, main.getCurrentLocation().getLatitude(), 0.001);
    }

    @Test
    public void venuesListSortsRefreshesSearchesAndTellsWhenNoneAreNear() throws Exception {
        MainActivity main = Harness.openMain("List User");
        // screen waits until the venues list is the shown screen of the selected tab.
        VenuesFragment venues = screen(main, VenuesFragment.class);
        // Nearby venues: online first, then nearer, with their distance.
        waitFor("venues near the fix", () -> names(main).equals(List.of("The Blue Room", "Harbor Lights", "Velvet Lounge", "Test Kitchen")));
        // Exact strings fix the format at two decimals followed by "miles".
        assertEquals("0.02 miles", ((TextView) row(main, "The Blue Room").findViewById(R.id.distance)).getText().toString());
        assertEquals("0.22 miles", ((TextView) row(main, "Harbor Lights").findViewById(R.id.distance)).getText().toString());

        // A fix far from every venue: the notice; back in town: the venues again.
        View content = venues.getView().findViewById(R.id.main);
        // A fix far from every venue listed above.
        fix(30.0, -40.0);
        waitFor("the no venues notice", () -> texts(content).contains(main.getString(R.string.no_venues)));
        // The notice replaces the rows, so no names are read.
        assertTrue(names(main).isEmpty());
        fix(40.7128, -74.0060);
        waitFor("venues again", () -> names(main).size() == 4);
        assertFalse(texts(content).contains(main.getString(R.string.no_venues)));

        // Toolbar search: typing settles (the search clock runs 500 ms) into the server's matches; clearing it shows nearby venues.
        venues.getView().findViewById(R.id.search).performClick();
        // The search field becomes visible only after the search button is clicked.
        EditText search = venues.getView().findViewById(R.id.searchText);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setText("sun");
        // 300 ms is less than the 500 ms window, so "sun" is never sent; only "sunset" fires, 500
        // ms after its last change.
        typing.advanceTimeBy(300, TimeUnit.MILLISECONDS);
        search.setText("sunset");
        typing.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        waitFor("the search results", () -> names(main).equals(List.of("Sunset Club")));
        // Search results also carry a distance in miles.
        assertTrue(((TextView) row(main, "Sunset Club").findViewById(R.id.distance)).getText().toString().endsWith("miles"));
        // The whole phrase is sent: "sunset" alone would match.
        search.setText("sunset & vine");
        typing.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        // No venue matches, so the no venues notice shows.
        waitFor("no venue for the whole phrase", () -> texts(content).contains(main.getString(R.string.no_venues)));
        // Emptying the field ends the search and brings back the list for the current fix.
        search.setText("");
        typing.advanceTimeBy(500, TimeUnit.MILLISECONDS);
        waitFor("nearby venues again", () -> names(main).equals(List.of("The Blue Room", "Harbor Lights", "Velvet Lounge", "Test Kitchen")));
        // A cleared search follows the fixes again.
        fix(30.0, -40.0);
        waitFor("the no venues notice after the search", () -> texts(content).contains(main.getString(R.string.no_venues)));
        fix(40.7128, -74.0060);
        waitFor("venues again", () -> names(main).size() == 4);

        // Pull to refresh: the spinner runs until the nearby venues are loaded again.
        SwipeRefreshLayout swipe = venues.getView().findViewById(R.id.swipe);
        // Harness.pullToRefresh starts the refresh gesture; the spinner has to stop once the
        // reload finishes.
        Harness.pullToRefresh(swipe);
        waitFor("the refresh to end", () -> !swipe.isRefreshing());
        // Still four venues after the reload, because the fix has not moved.
        assertEquals(4, names(main).size());
        // One the server refuses ends its spinner too, and tells so.
        Harness.failedRefresh(swipe, content);
    }

    @Test
    public void venuesMapShowsOwnPositionAndAreaVenuesAndOpensAVenue() throws Exception {
        MainActivity main = Harness.openMain("Map User");
        screen(main, VenuesFragment.class).getView().findViewById(R.id.map).performClick();
        VenuesMapFragment mapScreen = screen(main, VenuesMapFragment.class);
        // The map is a child fragment of the map screen, held in the R.id.map container.
        SupportMapFragment mapFragment = (SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map);
        GoogleMap[] map = {null};
        // getMapAsync may answer later, so the map is kept in an array the lambda can write to.
        mapFragment.getMapAsync(m -> map[0] = m);
        ViewGroup mapView = (ViewGroup) mapFragment.getView();
        // Marker views are children of the map view tagged with their Marker; marker and
        // markedVenues rely on that.
        waitFor("venue markers", () -> map[0] != null && marker(mapView, "The Blue Room") != null);

        // Own marker and camera at the fix; venue markers are what the server holds for the visible area.
        LatLng target = map[0].getCameraPosition().target;
        // The camera target equals the last fix to within 1e-9.
        assertEquals(40.7128, target.latitude, 1e-9);
        assertEquals(-74.0060, target.longitude, 1e-9);
        // A null venue finds the marker whose own tag is null, which is the user's position.
        Marker own = (Marker) marker(mapView, null).getTag();
        assertEquals(40.7128, own.getPosition().latitude, 1e-9);
        // Asks the server for the venues in the map's visible region, so the expected set comes
        // from server data and not from fixed names.
        JSONArray area = call(h -> JalsatraAPI.venuesByArea(map[0].getProjection().getVisibleRegion(), h)).getJSONArray("data");
        Set<String> expected = new HashSet<>();
        for (int i = 0; i < area.length(); i++) expected.add(area.getJSONObject(i).getString("name"));
        // Makes sure the area holds a nearby venue and leaves out Sunset Club, so the next
        // equality is not trivially met.
        assertTrue(expected.contains("The Blue Room") && !expected.contains("Sunset Club"));
        assertEquals(expected, markedVenues(mapView));

        // Tap a venue marker: its card; tap the own marker: the card goes.
        View card = mapScreen.getView().findViewById(R.id.venueDetails);
        // Tapping a venue marker shows its card, whose first text is the venue name.
        marker(mapView, "Harbor Lights").performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Harbor Lights", texts(card).get(0));
        // Waits until the Harbor Lights marker view is present again before the own marker is
        // tapped.
        waitFor("markers around Harbor Lights", () -> marker(mapView, "Harbor Lights") != null);
        marker(mapView, null).performClick();
        assertEquals(View.GONE, card.getVisibility());

        // Card → venue details; back → the map; list button → the list.
        waitFor("markers around the fix", () -> marker(mapView, "The Blue Room") != null);
        marker(mapView, "The Blue Room").performClick();
        ((ViewGroup) card).getChildAt(0).performClick();
        VenueFragment venue = screen(main, VenueFragment.class);
        assertTrue(texts(venue.getView().findViewById(R.id.toolbar)).contains("The Blue Room"));
        // The map's view is gone: a new fix no longer moves its own marker.
        fix(40.72, -74.0060);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The own marker keeps its latitude: once the map's view is gone, the fix at 40.72 no
        // longer moves it.
        assertEquals(40.7128, own.getPosition().latitude, 1e-9);
        venue.getView().findViewById(R.id.back).performClick();
        // Back leads to the map screen, whose list button returns to the venues list.
        screen(main, VenuesMapFragment.class).getView().findViewById(R.id.list).performClick();
        screen(main, VenuesFragment.class);
    }

    @Test
    public void playlistPreviewShowsNowPlayingAndQueueAndLeadsToAPickersProfile() throws Exception {
        MainActivity main = Harness.openMain("Preview User");
        screen(main, VenuesFragment.class);
        waitFor("venues", () -> row(main, "The Blue Room") != null);
        // Tapping a row's online status opens the playlist preview dialog.
        row(main, "The Blue Room").findViewById(R.id.statusOnline).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        RecyclerView queue = preview.findViewById(R.id.recycler);
        // Fetches venue 1's playlist with the extra true flag; entry 0 is the song now playing and
        // entries from 1 on form the queue.
        JSONArray playlist = call(h -> JalsatraAPI.currentPlaylist(1, h, true)).getJSONArray("data");
        Set<String> queued = new HashSet<>();
        for (int i = 1; i < playlist.length(); i++) queued.add(playlist.getJSONObject(i).getString("title"));
        // Compared as sets, so only which titles show matters, not their order.
        waitFor("the queue", () -> new HashSet<>(rowTexts(queue, R.id.name)).equals(queued));
        assertEquals(playlist.getJSONObject(0).getString("title"), ((TextView) preview.findViewById(R.id.title)).getText().toString());

        // A song's users → the users dialog → a user → that user's profile.
        View users = null;
        // Finds the first laid-out queue row whose users strip shows its first child, that is, a
        // song with at least one picker.
        for (int i = 0; i < queue.getChildCount() && users == null; i++) {
            ViewGroup strip = queue.getChildAt(i).findViewById(R.id.users);
            if (strip.getChildAt(0).getVisibility() == View.VISIBLE) users = strip;
        }
        users.performClick();
        Dialog usersDialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a new one, not the preview, and it must be showing.
        assertTrue(usersDialog != preview && usersDialog.isShowing());
        RecyclerView grid = usersDialog.findViewById(R.id.recycler);
        waitFor("the users", () -> grid.getChildCount() > 0);
        String name = rowTexts(grid, R.id.name).get(0);
        grid.getChildAt(0).performClick();
        // Picking a user closes the users dialog and opens that user's profile in the selected
        // tab.
        assertFalse(usersDialog.isShowing());
        ProfileFragment profile = screen(main, ProfileFragment.class);
        // The profile loads its data later, so the test waits for the picked name to appear.
        waitFor("the profile of " + name, () -> texts(profile.getView()).contains(name));
    }

    @Test
    public void venueDetailsShowSpecialsAndUsersAndCheckInAndOut() throws Exception {
        MainActivity main = Harness.openMain("Venue User");
        // The logged user's id, looked for among venue 1's checked-in users on the server.
        int me = User.getLogged().getMooziId();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        screen(main, VenuesFragment.class);
        waitFor("venues", () -> row(main, "The Blue Room") != null);
        row(main, "The Blue Room").performClick();
        VenueFragment venue = screen(main, VenueFragment.class);
        RecyclerView details = venue.getView().findViewById(R.id.recycler);
        // The server's count of users checked in at venue 1 before this user checks in; the
        // details must show exactly that many.
        int before = checkedIn(1).size();
        waitFor("specials and users", () -> texts(details).containsAll(List.of("Happy Hour", "Live DJ Friday"))
                && usersShown(details) == before);
        // The header map is a child fragment of the venue screen; its marker with a null tag is
        // expected at the venue's latitude of 40.7130.
        ViewGroup header = (ViewGroup) venue.getChildFragmentManager().findFragmentById(R.id.map).getView();
        waitFor("the venue on the map", () -> marker(header, null) != null);
        assertEquals(40.7130, ((Marker) marker(header, null).getTag()).getPosition().latitude, 1e-9);
        Button button = venue.getView().findViewById(R.id.checkinButton);
        assertTrue(button.isEnabled());
        assertEquals(main.getString(R.string.checkin), button.getText().toString());

        // Check in → the playlist tab; the server holds the check-in.
        button.performClick();
        // Checking in switches the selected tab to the playlist graph.
        waitFor("the playlist tab", () -> tabs.getSelectedItemId() == R.id.nav_graph_playlist);
        screen(main, PlaylistFragment.class);
        assertEquals(1, DB.currentVenue.getId());
        assertTrue(checkedIn(1).contains(me));

        // Back on the venue: check out → the button reads check in again and the users list reloads.
        tabs.findViewById(R.id.nav_graph_venues).performClick();
        VenueFragment again = screen(main, VenueFragment.class);
        RecyclerView list = again.getView().findViewById(R.id.recycler);
        Button checkout = again.getView().findViewById(R.id.checkinButton);
        // Back on the venues tab, the kept VenueFragment now offers check out.
        assertEquals(main.getString(R.string.checkout), checkout.getText().toString());
        // The users strip now counts this user too, one more than before.
        waitFor("me among the users", () -> usersShown(list) == before + 1);
        checkout.performClick();
        waitFor("check in again", () -> checkout.getText().toString().equals(main.getString(R.string.checkin)));
        // After check out the count drops back to before, and the stored current venue is cleared.
        waitFor("the users without me", () -> usersShown(list) == before);
        assertNull(DB.currentVenue);
        assertFalse(checkedIn(1).contains(me));
    }

    @Test
    public void bannedUserIsToldAndOfflineVenueCannotBeCheckedInto() throws Exception {
        // Dan (banned at The Blue Room) logs in as LoginFragment stores a login.
        Harness.logIn("dan@example.com", "secret4");
        // Grants location in the shadow application before the activity is built, so the activity
        // starts with the permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fix(40.7128, -74.0060);
        waitFor("venues", () -> names(main).contains("The Blue Room") && names(main).contains("Velvet Lounge"));

        row(main, "The Blue Room").performClick();
        VenueFragment venue = screen(main, VenueFragment.class);
        venue.getView().findViewById(R.id.checkinButton).performClick();
        // Polls for a showing dialog whose texts include the ban message.
        waitFor("the ban alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.check_in_ban)));
        assertNull(DB.currentVenue);
        // On the server, user 4 is not checked in at venue 1.
        assertFalse(checkedIn(1).contains(4));
        ShadowDialog.getLatestDialog().dismiss();

        // An offline venue: no specials, nobody checked in, and check-in is not offered.
        venue.getView().findViewById(R.id.back).performClick();
        screen(main, VenuesFragment.class);
        waitFor("venues", () -> row(main, "Velvet Lounge") != null);
        row(main, "Velvet Lounge").performClick();
        VenueFragment offline = screen(main, VenueFragment.class);
        View details = offline.getView().findViewById(R.id.recycler);
        // The offline venue shows the empty-section strings for both specials and checked-in
        // users.
        waitFor("the empty sections", () -> texts(details).containsAll(
                List.of(main.getString(R.string.no_specials), main.getString(R.string.no_checked_users))));
        // The check-in button is disabled.
        assertFalse(offline.getView().findViewById(R.id.checkinButton).isEnabled());
    }

    /** The device's GPS reports a fix, 20 s after the previous one (the app asks for at least 10 s between fixes). */
    private static void fix(double latitude, double longitude) {
        // Sets both wall time and elapsed time on the fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The offset is the fix count times 20 s in nanoseconds: the first fix is 20 s ahead of
        // the device clock and the third is 60 s ahead, so each later fix lands 20 s after the
        // previous one.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + (++fixes) * 20_000_000_000L);
        // The shadow LocationManager hands the fix to the app's registered location listeners.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /** Whether the stored user holds these balances (the socket's thread may be rewriting it just now). */
    private static boolean stored(int coins, int blocked) {
        User user = User.getLogged();
        // A null user counts as not yet matching, so the wait keeps polling.
        return user != null && user.getAvailableCoins() == coins && user.getBlockedCoins() == blocked;
    }

    /** Runs one call of the app's API and returns the server's answer, success or failure. */
    private static JSONObject call(java.util.function.Consumer<ResponseHandler> request) {
        // A one-element array lets the anonymous handler store the answer that the wait reads.
        JSONObject[] answer = {null};
        request.accept(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            // A failure also ends the wait; callers read keys from the returned JSON, and
            // getJSONArray throws if a key is missing.
            @Override public void onFailure(JSONObject json) { answer[0] = json; }
        });
        // Polls through Harness.waitFor until either callback has stored an answer.
        waitFor("the server", () -> answer[0] != null);
        return answer[0];
    }

    /** Ids of the users the server holds as checked in at the venue. */
    private static List<Integer> checkedIn(long venue) throws Exception {
        // Reads the users array from the venue call, then collects each entry's id.
        JSONArray users = call(h -> JalsatraAPI.venue(venue, h)).getJSONArray("users");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) ids.add(users.getJSONObject(i).getInt("id"));
        return ids;
    }

    /** The screen shown in the selected tab, once it is the given one and has its view. */
    private static <T> T screen(MainActivity main, Class<T> type) {
        // Requires both the right type and an existing view, since a fragment can be current
        // before its view is created.
        waitFor(type.getSimpleName(), () -> type.isInstance(current(main)) && current(main).getView() != null);
        return type.cast(current(main));
    }

    private static Fragment current(MainActivity main) {
        // The activity's primary navigation fragment hosts the selected tab's graph, and its own
        // primary child is the screen shown; the result is null before any host is set.
        Fragment host = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static List<String> names(MainActivity main) {
        Fragment screen = current(main);
        // Outside the venues list, or before its view exists, this returns an empty list, so waits
        // keep polling instead of failing.
        return screen instanceof VenuesFragment && screen.getView() != null
                ? rowTexts(screen.getView().findViewById(R.id.recycler), R.id.name) : new ArrayList<>();
    }

    private static View row(MainActivity main, String name) {
        // Looks only at rows laid out as children of the RecyclerView, so a venue scrolled off
        // screen is not found and null comes back.
        RecyclerView list = current(main).getView().findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) return list.getChildAt(i);
        }
        return null;
    }

    private static List<String> rowTexts(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        // Reads the given text view of each laid-out row, in layout order.
        for (int i = 0; i < list.getChildCount(); i++) out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return out;
    }

    /** How many users the venue details' checked-in strip holds, or -1 before it shows. */
    private static int usersShown(RecyclerView details) {
        for (int i = 0; i < details.getChildCount(); i++) {
            // The checked-in strip is the first nested RecyclerView among the detail rows; its
            // adapter count includes users that are not laid out.
            if (details.getChildAt(i) instanceof RecyclerView) return ((RecyclerView) details.getChildAt(i)).getAdapter().getItemCount();
        }
        // -1 means the strip is not laid out yet, which never equals a real count.
        return -1;
    }

    /** The marker view of the named venue, or of the own position for null. */
    private static View marker(ViewGroup mapView, String venue) {
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Object tag = mapView.getChildAt(i).getTag();
            // Skips child views whose tag is not a Marker.
            if (!(tag instanceof Marker)) continue;
            Object shown = ((Marker) tag).getTag();
            // A null venue matches a marker with a null tag (the own position); otherwise the tag
            // must be a Venue with exactly that name.
            if (venue == null ? shown == null : shown instanceof Venue && ((Venue) shown).getName().equals(venue)) return mapView.getChildAt(i);
        }
        return null;
    }

    private static Set<String> markedVenues(ViewGroup mapView) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            Object tag = mapView.getChildAt(i).getTag();
            // Counts every marker whose tag is not null, and casts that tag to Venue to read its
            // name.
            if (tag instanceof Marker && ((Marker) tag).getTag() != null) out.add(((Venue) ((Marker) tag).getTag()).getName());
        }
        return out;
    }
}
