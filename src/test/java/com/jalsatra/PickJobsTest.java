/*
 * Robolectric tests that drive the main screen through picking a song, sharing, favorites, recent
 * plays, Spotify and a share link, then check both what the screens show and what the server
 * reports afterwards. Each test signs up or logs in a user through Harness, often checks in at a
 * venue through the app's API, opens MainActivity, and then taps views found by their text,
 * running the main looper until screens or server state change. The helpers screen(), shown(),
 * tap(), back() and openSong() all read the field main, so it must hold the activity on display
 * before they run. settle() runs before every new sign-in so that answers meant for the previous
 * user land first.
 */
package com.jalsatra;

import static com.jalsatra.Harness.texts;
import static com.jalsatra.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.os.BundleKt;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.activities.LinkRun;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.SpotifyAPI;
import com.jalsatra.fragments.ArtistSongsFragment;
import com.jalsatra.fragments.FavoritesFragment;
import com.jalsatra.fragments.PickSongFragment;
import com.jalsatra.fragments.PlaylistFragment;
import com.jalsatra.fragments.ProfileFragment;
import com.jalsatra.fragments.RecentPlaysFragment;
import com.jalsatra.fragments.SpotifyFragment;
import com.jalsatra.fragments.SpotifyPlaylistSongsFragment;
import com.jalsatra.models.User;
import com.ralvovio.framework.FD;
import com.ralvovio.framework.api.ResponseHandler;
import com.ralvovio.framework.helpers.SubJson;
import com.spotify.sdk.android.authentication.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kotlin.Pair;

/** J14 pick a song, J15 share a song, J16 favorites, J17 recent plays, J18 Spotify, J26 share link. */
@RunWith(RobolectricTestRunner.class)
public class PickJobsTest {
    /**
     * The main screen on display; reassigned whenever a test opens a new one, and read by almost
     * every helper below.
     */
    private MainActivity main;
    /**
     * The last MediaPlayer created anywhere in the app, captured by the create listener set in
     * reset(); it stays null until a song dialog builds one.
     */
    private MediaPlayer player;

    /**
     * Static state survives between tests in one process, so the Spotify token, the pending deep
     * link and the cached favorites are cleared first.
     */
    @Before
    public void reset() {
        SpotifyAPI.accessToken = "";
        MainActivity.deep = null;
        DB.favorites.clear();
        // Every player the app creates is handed back through this listener, so a test can read
        // the one a song dialog prepared.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        // Every media source reports a 200000 ms duration and no preparation delay, so a preview
        // starting at 30 % lands at 60000 ms, as songDialogRules asserts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
    }

    /**
     * Answers still on their way from the test's last screen are let in before the shared static
     * state is reset for the next test.
     */
    @After
    public void clear() {
        settle();
        MainActivity.deep = null;
        SpotifyAPI.accessToken = "";
    }

    @Test
    public void pickSongFromSearchAndArtistThenAddToQueue() {
        // the Sunset Club, whose queue no other test reads
        main = checkedIn("Picker", 5);
        openPicks();

        // The search field stays hidden until the search button is pressed.
        click(screen().getView(), R.id.search);
        ((EditText) screen().getView().findViewById(R.id.searchText)).setText("lena");
        // The results must show the artists heading along with both the artist and the song before
        // anything is tapped.
        waitFor("search results", () -> shown().containsAll(List.of(main.getString(R.string.artists), "Lena Marsh", "Copper Sky")));
        tap("Lena Marsh");
        waitFor("artist songs", () -> screen() instanceof ArtistSongsFragment && shown().containsAll(List.of("Copper Sky", "Slow River")));
        // Going back from the artist's songs returns to the pick list, where the song is opened
        // again.
        back();

        Dialog dialog = openSong("Copper Sky");
        dialog.findViewById(R.id.add_to_queue).performClick();
        // Adding to the queue closes the dialog at once, before any answer arrives, and shows a
        // banner naming the action and the song.
        assertFalse(dialog.isShowing());
        List<String> banner = texts(main.findViewById(R.id.overContent));
        assertTrue(banner.toString(), banner.containsAll(List.of(main.getString(R.string.add_to_queue), "Copper Sky")));
        waitFor("back on the playlist", () -> screen() instanceof PlaylistFragment);
        // The queue is read from the server through the API, not from the screen, so this checks
        // that the add was really sent.
        waitFor("queued on the server", () -> queue(5).contains("Copper Sky"));
        waitFor("in the playlist", () -> shown().contains("Copper Sky"));
    }

    @Test
    public void songDialogRules() {
        main = checkedIn("Rules", 5);
        openPicks();

        // preview: the stream URL goes to the device's player, which plays from 30 % for 10 s
        search("paper");
        Dialog dialog = openSong("Paper Lanterns");
        View preview = dialog.findViewById(R.id.preview_song);
        // An alpha of 1 on the preview button is the sign that the player has been prepared.
        waitFor("player prepared", () -> preview.getAlpha() == 1);
        assertEquals(DataSource.toDataSource("https://app.localhost/media/2.mp3"), shadowOf(player).getDataSource());
        preview.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Thirty percent of the provider's 200000 ms duration is 60000 ms, checked to within 100
        // ms.
        assertEquals(60000, player.getCurrentPosition(), 100);
        // Ten seconds of main-looper time pass, which is the whole length of the preview.
        idle(10);
        assertFalse(player.isPlaying());
        // closed while paused, the dialog lets its player go
        dialog.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // END is the state a MediaPlayer reaches once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // suggest: the pick is recorded on the server; suggesting it again while queued gets its own alert
        search("golden");
        openSong("Golden Mile").findViewById(R.id.suggest_to_play).performClick();
        waitFor("suggestion alert", () -> alertShows(main.getString(R.string.suggest_added)));
        // The venue's picks are read back from the server to confirm that the suggestion was
        // recorded there.
        assertTrue(names(call(rh -> JalsatraAPI.picks(5, rh)).optJSONArray("data")).contains("Golden Mile"));
        // The same song is suggested a second time while it is still queued, which must bring up a
        // different alert.
        openSong("Golden Mile").findViewById(R.id.suggest_to_play).performClick();
        waitFor("already queued alert", () -> alertShows(main.getString(R.string.already_in_playlist)));

        // no results: the whole phrase is sent and quoted ("paper" alone would match); cleared, the venue's picks show without the notice
        search("paper & ink");
        // The notice is formatted with the whole phrase, so this matches only if the app kept the
        // phrase intact.
        waitFor("no results", () -> shown().contains(main.getString(R.string.search_no_results, "paper & ink")));
        // An empty phrase clears the search, so the venue's picks list comes back.
        search("");
        waitFor("the picks again", () -> shown().containsAll(List.of("Suggest to Play", "Golden Mile"))
                && !shown().contains(main.getString(R.string.search_no_results, "paper & ink")));

        // favorite: added on the server, the dialog closes, the button is dimmed next time
        search("neon");
        Dialog favorite = openSong("Neon Heartbeat");
        favorite.findViewById(R.id.add_to_favorites).performClick();
        waitFor("dialog closed", () -> !favorite.isShowing());
        assertTrue(favorites().contains("Neon Heartbeat"));
        dialog = openSong("Neon Heartbeat");
        // The favorite button of a song already in favorites is dimmed to half opacity.
        assertEquals(0.5f, dialog.findViewById(R.id.add_to_favorites).getAlpha(), 0.01f);

        // undo within 3 s: nothing is sent
        dialog.findViewById(R.id.play_it_now).performClick();
        // Undo is pressed at once, while its view is still attached to the main screen.
        main.findViewById(R.id.undo).performClick();
        // Four seconds of looper time pass, which is beyond the 3 s undo window, so any delayed
        // send would have fired by now.
        idle(4);
        // The undo view is removed from the screen once its window has ended.
        assertNull(main.findViewById(R.id.undo));
        assertFalse(queue(5).contains("Neon Heartbeat"));
    }

    @Test
    public void tooFewCoinsAskToRechargeAndEmptyPicks() {
        // The seed user ana is expected here to hold too few coins for both actions the loop
        // tries.
        login("ana@example.com", "secret1");
        main = open();
        waitFor("venue", () -> DB.currentVenue != null);
        openPicks();
        // Both paid actions must raise the recharge alert and leave the song dialog open.
        for (int action : new int[]{R.id.suggest_to_play, R.id.play_it_now}) {
            Dialog dialog = openSong("Paper Lanterns");
            dialog.findViewById(action).performClick();
            assertTrue(alertShows(main.getString(R.string.recharge_title)));
            assertTrue(dialog.isShowing());
        }
        // No undo bar ever appeared, so neither action started a pending play.
        assertNull(main.findViewById(R.id.undo));

        // Venue 2 is expected to have no picks, which brings up the empty notice.
        main = checkedIn("Empty Picks", 2);
        openPicks();
        waitFor("pick empty", () -> shown().contains(main.getString(R.string.pick_empty)));
    }

    @Test
    public void dedicateFromProfileViaFavoritesRecentAndSpotify() {
        // The target signs up first and checks in at venue 2, and its keys are kept before the
        // dedicator's sign-up overwrites the stored keys.
        User target = Harness.signUp("Target");
        call(rh -> JalsatraAPI.checkin(2, rh));
        String[] targetKeys = keys();
        String name = "Dedicator " + System.nanoTime();
        // The favorite added by song id 7 is the one this test later expects to find listed as
        // Harbor Song.
        main = checkedIn(name, 5, "7");

        playlist();
        // Navigation must run on the UI thread, and the profile receives the target as its encoded
        // user argument.
        main.runOnUiThread(() -> main.navController.navigate(R.id.playlistShowUser, BundleKt.bundleOf(new Pair<>("user", target.encode()))));
        // the profile may offer a dedication once the server's details (1 check-in) arrived
        waitFor("profile", () -> screen() instanceof ProfileFragment && shown().contains(main.getString(R.string.checkins, 1)));
        // Dedicating opens the pick screen in dedicate mode, which the following screens inherit.
        click(screen().getView(), R.id.dedicateButton);
        waitFor("picks in dedicate mode", () -> screen() instanceof PickSongFragment);

        click(screen().getView(), R.id.recents);
        waitFor("recent", () -> screen() instanceof RecentPlaysFragment);
        // The recent plays screen carries the target's id, proving that dedicate mode was passed
        // along to it.
        assertEquals(target.getMooziId(), ((RecentPlaysFragment) screen()).dedicatedTo);
        back();

        click(screen().getView(), R.id.favorites);
        waitFor("favorites", () -> screen() instanceof FavoritesFragment && shown().contains("Harbor Song"));
        Dialog dialog = openSong("Harbor Song");
        // In dedicate mode the dialog hides add-to-queue and offers the dedication instead.
        assertEquals(View.GONE, dialog.findViewById(R.id.add_to_queue).getVisibility());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(main.getString(R.string.dedicate_song)));
        dialog.findViewById(R.id.play_it_now).performClick();
        // The dedication is checked in the target's notifications on the server, read with the
        // target's own keys.
        waitFor("dedication sent", () -> dedications(targetKeys, name).contains("Harbor Song"));
        back();

        click(screen().getView(), R.id.spotify);
        spotifySignIn();
        // The Spotify playlist is opened from the grid, and the next dedication is made from its
        // songs.
        tap("Chill Evening");
        waitFor("playlist songs", () -> screen() instanceof SpotifyPlaylistSongsFragment && shown().contains("Slow River"));
        openSong("Slow River").findViewById(R.id.play_it_now).performClick();
        waitFor("second dedication sent", () -> dedications(targetKeys, name).contains("Slow River"));
    }

    @Test
    public void shareSongFromNowPlayingAndSongDialog() {
        main = checkedIn("Sharer", 1);
        // Coins are read once here; each share rewarded below adds 2, so the running totals
        // expected are +2, +4 and +6.
        int coins = coins();
        Dialog share = openShareFromHeader();
        share.findViewById(R.id.share_url).performClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        // The share link is taken from the clipboard, where the share_url button copied it.
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(url, url.startsWith("https://app.localhost/shares/"));
        // The last path segment of the link is the share's hash, which the API resolves back to a
        // song that has a title.
        String hash = Uri.parse(url).getLastPathSegment();
        assertTrue(call(rh -> JalsatraAPI.shareSong(hash, rh)).has("title"));

        share.findViewById(R.id.share_twitter).performClick();
        // Without the Twitter app installed, the tweet is opened as a web intent that is started
        // for a result.
        Intent tweet = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/intent/tweet?text=" + url, tweet.getData().toString());
        // Handing back RESULT_OK, as the system would when the browser returns, is what earns the
        // reward.
        shadowOf(main).receiveResult(tweet, Activity.RESULT_OK, null);
        waitFor("twitter post rewarded", () -> coins() == coins + 2);

        share = openShareFromHeader();
        share.findViewById(R.id.share_facebook).performClick();
        // deliver() runs the Facebook activity and passes its result back to the main screen.
        deliver(FacebookActivity.class);
        waitFor("facebook post rewarded", () -> coins() == coins + 4);
        // The share dialog closes once a Facebook share has finished.
        assertFalse(share.isShowing());

        // with the Twitter app installed, the link is sent to it
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(main.getPackageManager()).installPackage(twitter);
        openShareFromHeader().findViewById(R.id.share_twitter).performClick();
        tweet = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, tweet.getAction());
        assertEquals("com.twitter.android", tweet.getPackage());
        assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://app.localhost/shares/"));

        openPicks();
        openSong("Paper Lanterns").findViewById(R.id.share_song).performClick();
        // Sharing from the song dialog opens a new dialog of its own, which is taken as the latest
        // one.
        Dialog messenger = ShadowDialog.getLatestDialog();
        waitFor("share link", () -> messenger.findViewById(R.id.share_messenger) != null && loaded(messenger));
        messenger.findViewById(R.id.share_messenger).performClick();
        deliver(FacebookActivity.class);
        waitFor("messenger post rewarded", () -> coins() == coins + 6);
    }

    @Test
    public void favoritesHeartListAndRemove() {
        Harness.signUp("Fan");
        call(rh -> JalsatraAPI.checkin(1, rh));
        // The first entry of venue 1's current playlist is taken as the song now playing.
        JSONObject playing = call(rh -> JalsatraAPI.currentPlaylist(1, rh)).optJSONArray("data").optJSONObject(0);
        String current = playing.optString("title");
        // The favorite is stored on the server before the main screen opens, so the heart must
        // show it from the start.
        call(rh -> JalsatraAPI.addToFavorites(FD.json().build(new SubJson("song_id", playing.optString("id"))), rh));
        main = open();
        waitFor("venue", () -> DB.currentVenue != null);

        // the heart on now playing shows the stored favorite, and removes and adds it
        ImageView heart = playlist().getView().findViewById(R.id.current_love);
        // getCreatedFromResId reports which drawable resource the heart is drawn from, either
        // filled or outlined.
        assertEquals(R.drawable.favorite_black, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        waitFor("removed by the heart", () -> !favorites().contains(current));
        assertEquals(R.drawable.favorite_border_black, shadowOf(heart.getDrawable()).getCreatedFromResId());
        heart.performClick();
        waitFor("added by the heart", () -> favorites().contains(current));
        assertEquals(R.drawable.favorite_black, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // the favorites screen lists it; remove deletes it on the server
        openPicks();
        click(screen().getView(), R.id.favorites);
        waitFor("favorites list", () -> screen() instanceof FavoritesFragment && shown().contains(current));
        // Within the row that shows the song, the innermost clickable view is found, and its
        // remove button is pressed.
        clickable(screen().getView(), current).findViewById(R.id.remove).performClick();
        // Removing the only favorite leaves the empty notice on screen.
        waitFor("removed", () -> shown().contains(main.getString(R.string.favorites_empty)));
        assertFalse(shown().contains(current));
        assertFalse(favorites().contains(current));
    }

    @Test
    public void recentPlays() {
        main = checkedIn("Listener", 1);
        openPicks();
        click(screen().getView(), R.id.recents);
        // A freshly signed-up user has no recent plays, so the empty notice shows.
        waitFor("recent empty", () -> shown().contains(main.getString(R.string.recent_empty)));

        // Ben was at the Blue Room when its live set started
        login("ben@example.com", "secret2");
        main = open();
        waitFor("venue", () -> DB.currentVenue != null);
        // The list is taken from the server, so the screen can be checked against its first title.
        List<String> played = names(call(JalsatraAPI::recentPlays).optJSONArray("data"));
        assertTrue(played.contains("Friday Night Live Set"));
        openPicks();
        click(screen().getView(), R.id.recents);
        waitFor("recent list", () -> screen() instanceof RecentPlaysFragment && shown().contains(played.get(0)));
        // Songs opened from recent plays offer add-to-queue outside dedicate mode.
        assertTrue(texts(openSong(played.get(0)).getWindow().getDecorView()).contains(main.getString(R.string.add_to_queue)));
    }

    @Test
    public void spotifyPlaylistsAndSongs() {
        main = checkedIn("Spotify Fan", 1);
        openPicks();
        click(screen().getView(), R.id.spotify);
        spotifySignIn();
        RecyclerView grid = screen().getView().findViewById(R.id.recycler);
        // Spotify playlists are laid out in a grid two columns wide.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertTrue(shown().contains("Road Trip") && shown().contains("Empty List"));
        tap("Road Trip");
        waitFor("playlist songs", () -> screen() instanceof SpotifyPlaylistSongsFragment && shown().contains("Golden Mile"));
        assertTrue(texts(openSong("Open Road").getWindow().getDecorView()).contains("Sam Alder"));
        back();
        tap("Empty List");
        // A playlist with no songs shows its own empty notice.
        waitFor("empty playlist", () -> shown().contains(main.getString(R.string.empty_spotify_playlist)));
    }

    @Test
    public void spotifyCancelAndTryAgain() {
        main = checkedIn("Spotify Retry", 1);
        openPicks();
        click(screen().getView(), R.id.spotify);
        waitFor("spotify", () -> screen() instanceof SpotifyFragment);
        // Exactly one activity was started for a result, the Spotify sign-in, and no second one
        // follows it.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Cancelling the sign-in returns the user to the pick screen.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        waitFor("back on picks", () -> screen() instanceof PickSongFragment);

        // With a token already set, the screen uses it, and this one is expected to fail, which
        // shows the Spotify problem notice.
        SpotifyAPI.accessToken = "expired-token";
        click(screen().getView(), R.id.spotify);
        waitFor("spotify problem", () -> shown().contains(main.getString(R.string.spotify_problem)));
        // Try again starts the sign-in over, and spotifySignIn() then completes it.
        tap(main.getString(R.string.try_again));
        spotifySignIn();
        assertTrue(shown().contains("Chill Evening"));
    }

    @Test
    public void shareLinkOpensSongAfterSignIn() {
        Harness.signUp("Link Maker");
        // The first user creates a share of song 9; only its hash is kept, before the second
        // user's sign-up replaces the stored user.
        String hash = call(rh -> JalsatraAPI.shares("9", rh)).optString("unique_hash");
        Harness.signUp("Link Opener");
        // Location is granted here because the main screen reached through the link is never
        // opened with open().
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.localhost/shares/" + hash));
        view.setClassName(RuntimeEnvironment.getApplication(), LinkRun.class.getName());
        // Opening the link starts the auth screen, which in turn starts the main screen, and each
        // is built from the intent its predecessor started.
        LinkRun link = Robolectric.buildActivity(LinkRun.class, view).setup().get();
        AuthActivity auth = Harness.next(link, AuthActivity.class);
        main = Harness.next(auth, MainActivity.class);
        waitFor("song dialog", () -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Golden Mile"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.suggest_to_play).performClick();
        // The opener never checked in, so suggesting from the linked song only shows a toast.
        assertEquals(main.getString(R.string.checkin_required), ShadowToast.getTextOfLatestToast());

        // The link runs once: a later start opens no song.
        main = open();
        settle();
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** A fresh user, checked in at the venue, with the given favorite songs, on the main screen. */
    private MainActivity checkedIn(String name, long venue, String... favorites) {
        // Answers meant for the previous user must arrive before a new user replaces the stored
        // keys.
        settle();
        Harness.signUp(name);
        call(rh -> JalsatraAPI.checkin(venue, rh));
        // Favorites are given as song ids and added through the API before the screen opens.
        for (String song : favorites) call(rh -> JalsatraAPI.addToFavorites(FD.json().build(new SubJson("song_id", song)), rh));
        MainActivity opened = open();
        // The screen is returned only once the app has loaded the venue it checked in at, by id.
        waitFor("checked-in venue", () -> DB.currentVenue != null && DB.currentVenue.getId() == venue);
        return opened;
    }

    /** Lets a search debounced off the main thread, and answers on their way, reach the screens they belong to
     *  while their user is still the one signed in. */
    private void settle() {
        // JUnit builds a new instance for each test, so main is null at a test's start and its
        // first sign-up does not wait.
        long end = System.currentTimeMillis() + 1500;
        // The condition turns true only after 1.5 s of wall time, and meanwhile waitFor keeps
        // running the looper in 50 ms steps.
        if (main != null) waitFor("pending answers", () -> System.currentTimeMillis() > end);
    }

    private MainActivity open() {
        // Like Harness.openMain but with no sign-up, so it opens the screen for whichever user is
        // currently stored.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity opened = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.fix(40.7128, -74.0060);
        waitFor("the tabs", () -> opened.navController != null
                && opened.findViewById(R.id.bottom_navigation).getVisibility() == View.VISIBLE);
        return opened;
    }

    private void login(String email, String password) {
        // Replacing the stored user must wait for the previous user's answers to arrive.
        settle();
        Harness.logIn(email, password);
    }

    /** The main looper's clock moves on, as time passes on the device. */
    private static void idle(int seconds) {
        // Delayed jobs on the main looper that fall due within this time are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String[] keys() {
        // Public key first, then private, the order in which dedications() puts them back.
        return new String[]{FD.prefs().get("publicKey"), FD.prefs().get("privateKey")};
    }

    private static ResponseHandler handler(JSONObject[] answer) {
        return new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            // A failure still fills the holder, with a failed field, so waits end at once instead
            // of timing out; callers then find their fields missing and receive the opt defaults.
            @Override public void onFailure(JSONObject json) { answer[0] = new JSONObject(Map.of("failed", String.valueOf(json))); }
            @Override public void onFailure() { answer[0] = new JSONObject(Map.of("failed", "no json")); }
        };
    }

    /** One call to the server through the app's API, as the logged user. */
    private static JSONObject call(Consumer<ResponseHandler> request) {
        // A one-element array lets the callback set the answer from inside the anonymous class.
        JSONObject[] answer = new JSONObject[1];
        request.accept(handler(answer));
        waitFor("server answer", () -> answer[0] != null);
        return answer[0];
    }

    /** Titles of the venue's current playlist on the server. */
    private static List<String> queue(long venue) {
        return names(call(rh -> JalsatraAPI.currentPlaylist(venue, rh)).optJSONArray("data"));
    }

    private static List<String> favorites() {
        return names(call(JalsatraAPI::favorites).optJSONArray("data"));
    }

    private static int coins() {
        // The coin count is read from the user object in the start call's answer.
        return call(JalsatraAPI::start).optJSONObject("user").optInt("available_coins");
    }

    /** The bodies of the notifications the target (its keys) holds about dedications from the named user. */
    private static String dedications(String[] targetKeys, String from) {
        // signed as the target only while the request is made, so no request of the app goes out in its name
        String[] mine = keys();
        // The user's own keys are put back before waiting, since the looper runs while waiting and
        // the app's requests must go out under its own user.
        JSONObject[] answer = new JSONObject[1];
        FD.prefs().set("publicKey", targetKeys[0]);
        FD.prefs().set("privateKey", targetKeys[1]);
        JalsatraAPI.notifications(handler(answer));
        FD.prefs().set("publicKey", mine[0]);
        FD.prefs().set("privateKey", mine[1]);
        waitFor("the target's notifications", () -> answer[0] != null);
        JSONArray all = answer[0].optJSONArray("notifications");
        // The matching bodies are joined into one string, which callers search with contains();
        // with none it is the empty string.
        String out = "";
        for (int i = 0; all != null && i < all.length(); i++) {
            // Bodies are matched on the sender's name followed by dedicated, and the dedicator's
            // name contains a nanoTime, so only this test's notifications match.
            if (all.optJSONObject(i).optString("body").startsWith(from + " dedicated")) out += all.optJSONObject(i).optString("body");
        }
        return out;
    }

    private static List<String> names(JSONArray songs) {
        List<String> out = new ArrayList<>();
        // A missing array yields an empty list rather than failing.
        for (int i = 0; songs != null && i < songs.length(); i++) out.add(songs.optJSONObject(i).optString("title"));
        return out;
    }

    /** The screen shown in the selected tab. */
    private Fragment screen() {
        // The activity's primary navigation fragment is the nav host, and its own primary one is
        // the destination on screen; null until a host exists.
        Fragment host = main.getSupportFragmentManager().getPrimaryNavigationFragment();
        return host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private List<String> shown() {
        Fragment screen = screen();
        // Returns an empty list while no screen or view exists, so waits can poll before the
        // screen is ready.
        return screen == null || screen.getView() == null ? new ArrayList<>() : texts(screen.getView());
    }

    private PlaylistFragment playlist() {
        // The playlist tab is chosen, and the wait lasts until the now-playing header has a title.
        click(main.findViewById(R.id.bottom_navigation), R.id.nav_graph_playlist);
        waitFor("now playing", () -> screen() instanceof PlaylistFragment
                && ((TextView) screen().getView().findViewById(R.id.header).findViewById(R.id.title)).getText().length() > 0);
        return (PlaylistFragment) screen();
    }

    private void openPicks() {
        click(playlist().getView(), R.id.pickSongButton);
        // The Suggest to Play text shows once the pick screen has loaded.
        waitFor("picks", () -> screen() instanceof PickSongFragment && shown().contains("Suggest to Play"));
    }

    private void search(String phrase) {
        View view = screen().getView();
        // The search button is pressed only while the field is hidden, so later searches reuse the
        // field that is already open.
        if (view.findViewById(R.id.searchText).getVisibility() != View.VISIBLE) click(view, R.id.search);
        ((EditText) view.findViewById(R.id.searchText)).setText(phrase);
    }

    private void back() {
        Fragment left = screen();
        // navigateUp runs on the UI thread, and the wait lasts until a different screen with a
        // view has replaced the old one.
        main.runOnUiThread(main::navigateUp);
        waitFor("back", () -> screen() != left && screen() != null && screen().getView() != null);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    /** Taps the innermost clickable view of the screen that shows the text, once it shows. */
    private void tap(String text) {
        // The wait covers screens and answers that are still loading the text.
        waitFor("a view showing " + text, () -> screen().getView() != null && clickable(screen().getView(), text) != null);
        clickable(screen().getView(), text).performClick();
    }

    private static View clickable(View view, String text) {
        // Subtrees that do not show the text are skipped entirely.
        if (view.getVisibility() != View.VISIBLE || !texts(view).contains(text)) return null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inner = clickable(((ViewGroup) view).getChildAt(i), text);
                // The search is depth first, so a clickable child wins over a clickable parent.
                if (inner != null) return inner;
            }
        }
        // A view is returned only when it has a click listener and no child matched first.
        return view.hasOnClickListeners() ? view : null;
    }

    private Dialog openSong(String title) {
        // The previous latest dialog is noted, so the one the tap opens can be told apart from it.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(title);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The tap must have opened a new dialog that is showing and that names the song.
        assertTrue("song dialog for " + title, dialog != before && dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(title));
        return dialog;
    }

    private static boolean alertShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and it must be showing with the text somewhere in its
        // window.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    private Dialog openShareFromHeader() {
        // The share button of the now-playing header opens the share dialog.
        playlist().getView().findViewById(R.id.current_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        waitFor("share link", () -> loaded(share));
        return share;
    }

    /** The share dialog's loader is gone once the link arrived. */
    private static boolean loaded(Dialog share) {
        // The dialog counts as loaded when the URL button exists and the loader's background view
        // is gone.
        return share.findViewById(R.id.share_url) != null && share.findViewById(R.id.background) == null;
    }

    /** Acts as the system: runs the activity the main screen started for a result and hands the result back. */
    private void deliver(Class<? extends Activity> type) {
        // The started activity must be of the expected type before it is run.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The started activity is set up, and whatever result it set is handed back to the main
        // screen.
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(main).receiveResult(intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    private void spotifySignIn() {
        waitFor("spotify sign-in", () -> screen() instanceof SpotifyFragment);
        // The Spotify sign-in activity is run, and its result completes the sign-in.
        deliver(LoginActivity.class);
        // The sign-in has worked once the playlists grid shows Chill Evening.
        waitFor("playlists grid", () -> shown().contains("Chill Evening"));
    }
}
