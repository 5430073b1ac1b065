/*
 * Drives the main screen under Robolectric against the server to check the checked-in venue's
 * playlist tab: the header and queue follow the venue socket, votes change rows, coins and server
 * counts, and socket states tint the status dot. Each scenario first calls openCheckedIn to sign
 * in, check in and start MainActivity, then showPlaylist to reach PlaylistFragment's view. Screen
 * state is read through header, rows, row, text and tinted, and server state through call and
 * onServer, which block until the answer arrives. The logged user, its coins and the checked-in
 * venue carry over from each step to the next, so step order matters.
 */
package com.jalsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.fragments.PlansFragment;
import com.jalsatra.fragments.PlaylistFragment;
import com.jalsatra.models.Song;
import com.jalsatra.models.User;
import com.jalsatra.viewmodels.PlaylistViewModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** J12 the checked-in venue's live playlist, J13 votes over the venue socket. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * A JUnit rule from Harness applied around every test in this class.
     */
    @org.junit.Rule
    public final Harness.StillSearches stillSearches = new Harness.StillSearches();
    /**
     * ARGB colours compared by tinted against the status dot's colour filter: green once the venue
     * subscription is confirmed, yellow after a rejected one, as socketStatesAndNoVenue shows.
     */
    private static final int GREEN = 0xFF008000, YELLOW = 0xFFFFD762;

    @Test
    public void livePlaylistFollowsTheVenueSocket() {
        // Venue 6 rotates two short jingles, so the song changes within 25 s.
        MainActivity main = openCheckedIn("Listener", 6, null);
        PlaylistFragment playlist = showPlaylist(main);
        View view = playlist.getView();
        // The toolbar title is the venue's name, so venue 6 must be named Jingle Hall on the
        // server.
        assertEquals("Jingle Hall", ((TextView) view.findViewById(R.id.toolbar).findViewById(R.id.title)).getText().toString());
        // Waiting for the green dot first means the subscription is confirmed before any
        // now-playing message is expected.
        Harness.waitFor("the green socket dot", () -> tinted(view, GREEN));
        // Either jingle may be playing when the screen opens, so both titles are accepted.
        Harness.waitFor("now playing", () -> header(view).matches("Short Intro|Station Break"));
        // The rotation's next jingle, announced as a pick is, moves to the header.
        String first = header(view);
        // Thirty seconds covers the stated 25 s rotation; requiring an empty queue proves the next
        // jingle went straight to the header rather than into a row.
        await("the rotation's next song", 30, () -> header(view).matches("Short Intro|Station Break")
                && !header(view).equals(first) && rows(view).isEmpty());
        // PlaylistFragment's view model comes from the app's Hilt component, over MainActivity's injected socket.
        PlaylistViewModel model = new ViewModelProvider(playlist).get(PlaylistViewModel.class);
        // assertSame, not assertEquals: the view model and the activity's socket must expose one
        // status object, not two with equal values.
        assertSame(main.playlistWebSocket.getConnectionStatus(), model.getConnectionStatus());

        // The seek bar's starting value is not checked; any later change proves progress messages
        // are arriving.
        SeekBar progress = view.findViewById(R.id.header).findViewById(R.id.progress);
        int time = progress.getProgress();
        // Without this wait a test could pass on a header that never advances in time.
        Harness.waitFor("progress messages", () -> progress.getProgress() != time);

        // call fails the test if the server refuses the suggestion.
        call(h -> JalsatraAPI.suggestToPlay(6, 7009, h));
        // (Unless the jingle ends at once and the song moves straight to the header.)
        Harness.waitFor("playback_created", () -> rows(view).contains("Golden Mile 1/0 faces 1") || header(view).equals("Golden Mile"));
        // Forty seconds lets the jingle that is still playing finish, so the queued song reaches
        // the header and leaves the queue.
        await("the queued song to start", 40, () -> header(view).equals("Golden Mile") && rows(view).isEmpty());
        View header = view.findViewById(R.id.header);
        // The header keeps the song's vote count and one voter avatar after it moves out of the
        // queue.
        assertEquals("1", text(header, R.id.votes));
        assertEquals(1, ((ViewGroup) header.findViewById(R.id.votesUsers)).getChildCount());

        // The broadcast row does not know the user's own vote; pulling to refresh fetches it.
        call(h -> JalsatraAPI.suggestToPlay(6, 7010, h));
        Harness.waitFor("playback_created", () -> rows(view).contains("Open Road 1/0 faces 1"));
        SwipeRefreshLayout refresher = view.findViewById(R.id.refresher);
        // The broadcast row still shows 0 used votes; the refresh makes the fetch that brings the
        // user's own vote.
        Harness.pullToRefresh(refresher);
        // The refetch is finished when the spinner stops and the row reads "Open Road 1/1 faces
        // 1", its used count now 1.
        Harness.waitFor("the refetch", () -> !refresher.isRefreshing() && rows(view).contains("Open Road 1/1 faces 1"));
        // Refreshing the queue leaves the playing song in the header untouched.
        assertEquals("Golden Mile", header(view));
        // With this user's vote as the only one, voting down removes the song from the queue
        // entirely.
        row(view, "Open Road").findViewById(R.id.vote_down).performClick();
        Harness.waitFor("playback_deleted", () -> rows(view).isEmpty());
        // The server's list now holds only the playing song at index 0, which is why onServer
        // starts its search at index 1.
        JSONArray server = call(h -> JalsatraAPI.currentPlaylist(6, h)).optJSONArray("data");
        assertEquals(1, server.length());
        assertEquals("Golden Mile", server.optJSONObject(0).optString("title"));
    }

    @Test
    public void votesUpAndDownOverTheSocket() {
        MainActivity main = openCheckedIn("Voter", 1, null);
        View view = showPlaylist(main).getView();
        Harness.waitFor("the queue", () -> row(view, "Paper Lanterns") != null);
        // votes_count and votes_users come from the server, so the test adapts to whatever the
        // seed data holds for this song.
        JSONObject before = onServer(1, "Paper Lanterns");
        int votes = before.optInt("votes_count"), faces = before.optJSONArray("votes_users").length();
        int coins = User.getLogged().getAvailableCoins();
        // The expected starting row has 0 used votes, because this user has just signed up.
        String start = "Paper Lanterns " + votes + "/0 faces " + faces;
        assertTrue(rows(view).contains(start));

        // Down before up is ignored.
        row(view, "Paper Lanterns").findViewById(R.id.vote_down).performClick();
        // The row is unchanged because the user has no vote of their own on this song to withdraw.
        assertTrue(rows(view).contains(start));

        row(view, "Paper Lanterns").findViewById(R.id.vote_up).performClick();
        // One up vote adds one to the count, one to used votes and one voter avatar.
        Harness.waitFor("the vote", () -> rows(view).contains("Paper Lanterns " + (votes + 1) + "/1 faces " + (faces + 1)));
        // Each up vote costs one coin.
        Harness.waitFor("the credits", () -> User.getLogged().getAvailableCoins() == coins - 1);
        JSONObject up = onServer(1, "Paper Lanterns");
        assertEquals(votes + 1, up.optInt("votes_count"));
        // used_votes in the server's answer is counted for the logged user, matching the row's
        // used figure.
        assertEquals(1, up.optInt("used_votes"));

        row(view, "Paper Lanterns").findViewById(R.id.vote_down).performClick();
        // Voting down restores the exact starting row and, on the next line, refunds the coin.
        Harness.waitFor("the vote down", () -> rows(view).contains(start));
        Harness.waitFor("the credits", () -> User.getLogged().getAvailableCoins() == coins);
        assertEquals(votes, onServer(1, "Paper Lanterns").optInt("votes_count"));

        // A socket left and joined again for the same venue carries votes again.
        main.playlistWebSocket.disconnectFromSocket();
        // After the disconnect, a new subscription to the same venue must carry votes again; the
        // coin charge proves the vote reached the server.
        main.playlistWebSocket.connectToSocket(1);
        row(view, "Paper Lanterns").findViewById(R.id.vote_up).performClick();
        Harness.waitFor("the credits after rejoining", () -> User.getLogged().getAvailableCoins() == coins - 1);
    }

    @Test
    public void aNullPremiumUserKeepsTheVoters() throws Exception {
        // premium_by is an explicit JSON null rather than a missing key; the one entry in
        // votes_users must still be parsed into a user.
        Song song = new Song(new JSONObject("{\"title\":\"A\",\"premium_by\":null,\"votes_users\":[{\"id\":3,\"name\":\"Ben\"}]}"));
        assertEquals(1, song.getUsers().size());
        assertEquals("Ben", song.getUsers().get(0).getName());
    }

    @Test
    public void noCoinsOpensTheRechargePromptThenTheCoinsScreen() {
        // The seed's Ana has no coins.
        MainActivity main = openCheckedIn(null, 1, "ana@example.com");
        // The seeded account is logged in with the fixed password in openCheckedIn, not signed up.
        View view = showPlaylist(main).getView();
        Harness.waitFor("the queue", () -> row(view, "Slow River") != null);
        // The count is captured so the end of the test can show that nothing was voted.
        int votes = onServer(1, "Slow River").optInt("votes_count");

        // With zero coins an up vote opens the recharge alert instead of voting.
        row(view, "Slow River").findViewById(R.id.vote_up).performClick();
        View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        List<String> texts = Harness.texts(dialog);
        // The dialog's texts become the failure message, so a failing run shows what the dialog
        // said.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.recharge_title)));
        // Confirming the prompt navigates the content area to PlansFragment.
        dialog.findViewById(R.id.confirm).performClick();
        Harness.waitFor("the coins screen", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PlansFragment
                && Harness.texts(main.findViewById(R.id.content)).contains(main.getString(R.string.buy_votes)));
        // Neither the vote count nor the coin balance changed: the prompt spent nothing.
        assertEquals(votes, onServer(1, "Slow River").optInt("votes_count"));
        assertEquals(0, call(JalsatraAPI::start).optJSONObject("user").optInt("available_coins"));
    }

    @Test
    public void socketStatesAndNoVenue() {
        // Not checked in: the notice, and no socket.
        MainActivity main = openCheckedIn("Wanderer", 0, null);
        // Venue 0 skips the check-in, so the playlist tab shows its notice in place of a queue.
        View view = showPlaylist(main).getView();
        assertTrue(Harness.texts(view).contains(main.getString(R.string.select_venue_first)));
        // No socket was ever connected, so the status LiveData has never been given a value.
        assertNull(main.playlistWebSocket.getConnectionStatus().getValue());

        // A rejected subscription tints the dot and shows the connecting loader; a confirmed one clears both.
        MainActivity checkedIn = openCheckedIn("Regular", 2, null);
        View list = showPlaylist(checkedIn).getView();
        Harness.waitFor("the green socket dot", () -> tinted(list, GREEN));
        // The server rejects a subscription to venue 999, as the following wait requires.
        checkedIn.playlistWebSocket.connectToSocket(999);
        // String resources are shared by the app, so either activity can resolve the connecting
        // text.
        String connecting = main.getString(R.string.connecting);
        Harness.waitFor("the rejection", () -> tinted(list, YELLOW)
                && Harness.texts(checkedIn.getWindow().getDecorView()).contains(connecting));
        // Subscribing to the checked-in venue again must clear both the yellow tint and the
        // loader.
        checkedIn.playlistWebSocket.connectToSocket(2);
        Harness.waitFor("the green socket dot", () -> tinted(list, GREEN)
                && !Harness.texts(checkedIn.getWindow().getDecorView()).contains(connecting));
    }

    /** Signs a fresh user up (or logs the seed user in), checks in at the venue (0: none) and opens the main screen. */
    private static MainActivity openCheckedIn(String name, long venue, String email) {
        // A null email means signing up a fresh user under name; otherwise the seeded account logs
        // in with the fixed password.
        if (email == null) {
            Harness.signUp(name);
        } else {
            Harness.logIn(email, "secret1");
        }
        // Venue 0 means no check-in, which leaves DB.currentVenue null for the wait below.
        if (venue > 0) call(h -> JalsatraAPI.checkin(venue, h));
        // Location permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the started activity a fixed location fix.
        Harness.fix(40.7128, -74.0060);
        // The wait requires DB.currentVenue to be set exactly when a venue was checked in, so the
        // start call has finished before the test goes on.
        Harness.waitFor("the start call", () -> main.navController != null && (venue == 0) == (DB.currentVenue == null)
                && main.findViewById(R.id.bottom_navigation).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Taps the playlist tab and returns its screen. */
    private static PlaylistFragment showPlaylist(MainActivity main) {
        main.findViewById(R.id.nav_graph_playlist).performClick();
        // A one-element array lets the waiting lambda hand the fragment out.
        PlaylistFragment[] shown = new PlaylistFragment[1];
        Harness.waitFor("the playlist tab", () -> {
            Fragment host = main.getSupportFragmentManager().getPrimaryNavigationFragment();
            // The nav host fragment is the activity's primary navigation fragment; the visible tab
            // screen is its child manager's primary one.
            Fragment f = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
            // A fragment without a view yet is not accepted, since callers read its view at once.
            shown[0] = f instanceof PlaylistFragment && f.getView() != null ? (PlaylistFragment) f : null;
            return shown[0] != null;
        });
        return shown[0];
    }

    private static String header(View view) {
        // Reads the playing song's title inside the header, not the toolbar's venue title.
        return ((TextView) view.findViewById(R.id.header).findViewById(R.id.title)).getText().toString();
    }

    /** Each queued row as "name votes/used faces n". */
    private static List<String> rows(View view) {
        // Only rows the RecyclerView has laid out are listed, so rows scrolled off screen are
        // missing.
        List<String> out = new ArrayList<>();
        RecyclerView recycler = view.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            ViewGroup users = row.findViewById(R.id.users);
            int faces = 0;
            // Only the first three avatar slots are counted, and each row must have at least
            // three; a row with two visible avatars yields, for example, "Open Road 1/1 faces 2".
            for (int f = 0; f < 3; f++) if (users.getChildAt(f).getVisibility() == View.VISIBLE) faces++;
            out.add(text(row, R.id.name) + " " + text(row, R.id.votes) + "/" + text(row, R.id.used_votes) + " faces " + faces);
        }
        return out;
    }

    /**
     * Returns the first laid-out row with that name, or null, so it can serve directly as a wait
     * condition.
     */
    private static View row(View view, String name) {
        RecyclerView recycler = view.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            if (text(recycler.getChildAt(i), R.id.name).equals(name)) return recycler.getChildAt(i);
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * PorterDuffColorFilter equality compares colour and mode, so this is true only when the dot's
     * background was tinted with this exact colour using SRC_ATOP.
     */
    private static boolean tinted(View view, int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                .equals(view.findViewById(R.id.ws_status).getBackground().getColorFilter());
    }

    /** The queued song as the server holds it for the logged user. */
    private static JSONObject onServer(long venue, String title) {
        // Each lookup is a fresh server call made as the logged user.
        JSONArray list = call(h -> JalsatraAPI.currentPlaylist(venue, h)).optJSONArray("data");
        // Index 0 holds the playing song, as the live playlist test shows, so only queued songs
        // from index 1 on are searched.
        for (int i = 1; i < list.length(); i++) {
            if (list.optJSONObject(i).optString("title").equals(title)) return list.optJSONObject(i);
        }
        // A missing song fails the test and prints the whole list.
        throw new AssertionError(title + " not queued: " + list);
    }

    /**
     * Wraps a callback-style API call into a blocking one; a refusal throws straight from the
     * callback and fails the test.
     */
    private static JSONObject call(Consumer<ResponseHandler> request) {
        JSONObject[] answer = new JSONObject[1];
        request.accept(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            @Override public void onFailure(JSONObject json) { throw new AssertionError("the server refused: " + json); }
        });
        // Blocks until onSuccess has stored the answer.
        Harness.waitFor("the server's answer", () -> answer[0] != null);
        return answer[0];
    }

    /** Harness.waitFor with a longer limit, for the server's playback clock. */
    private static void await(String what, int seconds, BooleanSupplier condition) {
        // The deadline is wall-clock time, so a 40-second limit ends 40000 ms after the call.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            // Each pass advances the main looper by 50 ms of emulated time and then sleeps 20 ms
            // of real time, so the server and socket threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
