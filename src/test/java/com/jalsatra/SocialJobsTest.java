/*
 * Exercises the notifications, profile, friends, edit-profile and menu screens under Robolectric
 * against the server, switching between several signed-up users in one test. session captures the
 * stored keys and user of whoever is signed in, and use restores them, so API calls made through
 * ok act as that user. Each test builds server state with ok, opens MainActivity with open,
 * reaches screens through the bottom tabs or the profile menu, and waits with screen and
 * screenView until the nav host's current child fragment has the wanted type and a view. Rows are
 * read through row after idling the main looper, and dialogs and toasts through Robolectric's
 * shadows. The Rx computation scheduler is replaced before every test and reset after it.
 */
package com.jalsatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.fragments.AboutFragment;
import com.jalsatra.fragments.EditProfileFragment;
import com.jalsatra.fragments.MenuFragment;
import com.jalsatra.fragments.NotificationsFragment;
import com.jalsatra.fragments.PickSongFragment;
import com.jalsatra.fragments.ProfileFragment;
import com.jalsatra.fragments.SpotifyDisconnectFragment;
import com.jalsatra.fragments.TransactionsHistoryFragment;
import com.jalsatra.models.Song;
import com.jalsatra.models.User;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ralvovio.framework.FD;
import com.ralvovio.framework.api.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.URL;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** J19-J23: notifications, own profile and avatar, other users and friends, edit profile, menu. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /** Search fields' debounce runs on this clock, which these jobs never advance: no search fires after its screen is gone. */
    @Before
    public void stillSearchClock() {
        // Every request for the computation scheduler gets a fresh TestScheduler, whose clock
        // moves only when advanced by hand.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> new TestScheduler());
    }

    @After
    public void resetSearchClock() {
        // Restores the default schedulers so later test classes get real timing.
        RxJavaPlugins.reset();
    }

    @Test
    public void j19NotificationsPageRefreshDeleteAcceptAndTap() throws Exception {
        // The user receiving the notifications signs up first; each Harness.signUp then makes the
        // new user the signed-in one.
        User me = Harness.signUp("Nora Notified");
        String[] mine = session();
        // Holds the first inviter's session, used later to act as a friend.
        String[] first = null;
        for (int i = 0; i < 11; i++) {
            Harness.signUp("Inviter " + i);
            if (i == 0) first = session();
            // Each of the eleven inviters sends one invitation, giving eleven invitations in all.
            ok(h -> JalsatraAPI.inviteFriend(me.getMooziId(), h));
        }
        // The last sign-up left Inviter 10 signed in, so the notified user's session must be
        // restored before the activity opens.
        use(mine);
        MainActivity main = open();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        Harness.waitFor("the unread badge", () -> tabs.getBadge(R.id.nav_graph_notifications) != null);
        BadgeDrawable badge = tabs.getBadge(R.id.nav_graph_notifications);
        // Twelve unread means the eleven invitations plus one other notification the new user
        // already had.
        Harness.waitFor("12 unread", () -> badge.isVisible() && badge.getNumber() == 12);

        tabs.setSelectedItemId(R.id.nav_graph_notifications);
        RecyclerView list = screenView(main, NotificationsFragment.class).findViewById(R.id.recycler);
        // The first page holds at least ten rows; the remaining two arrive only after scrolling
        // near the end.
        Harness.waitFor("page 1", () -> list.getAdapter().getItemCount() >= 10);
        // Opening the notifications tab clears the unread badge.
        assertFalse(badge.isVisible());
        list.scrollToPosition(9);
        Harness.waitFor("page 2 near the end", () -> list.getAdapter().getItemCount() == 12);
        list.scrollToPosition(11);
        // Rows run newest first, so the oldest invitation, Inviter 0's, is at position 10; the
        // second text of a row is its message.
        assertEquals("Inviter 0 wants to be your friend.", rowTexts(list, 10).get(1));

        list.scrollToPosition(0);
        // Swiping the top row away deletes that notification.
        swipeLeft(list, 0);
        Harness.waitFor("the swiped row gone", () -> list.getAdapter().getItemCount() == 11);
        // Eleven are left, ten per page, so the server's second page holds exactly one.
        Harness.waitFor("the server's deletion", () -> ok(h -> JalsatraAPI.notifications(2, h)).optJSONArray("notifications").length() == 1);

        list.scrollToPosition(9);
        // After the deletion, Inviter 0's invitation has moved up to position 9, and its accept
        // button shows.
        View row = row(list, 9);
        assertEquals(View.VISIBLE, row.findViewById(R.id.button).getVisibility());
        row.findViewById(R.id.button).performClick();
        toast("Invitation accepted");
        // Accepting makes Inviter 0 the user's only friend on the server.
        assertEquals(1, ok(h -> JalsatraAPI.friends(me.getMooziId(), h)).optJSONArray("data").length());
        // Accepting reloads the list from page 1, so only ten rows are present until the list is
        // scrolled again.
        Harness.waitFor("the reloaded page 1", () -> list.getAdapter().getItemCount() == 10);
        list.scrollToPosition(0);
        row(list, 0);
        list.scrollToPosition(9);
        Harness.waitFor("page 2 again", () -> list.getAdapter().getItemCount() == 11);
        assertEquals("Inviter 0 wants to be your friend.", rowTexts(list, 9).get(1));
        // The accepted invitation stays in the list but loses its accept button.
        assertEquals(View.GONE, row(list, 9).findViewById(R.id.button).getVisibility());

        // A friend suggests a song: a pull to refresh shows it on top, and tapping it opens the song.
        use(first);
        // Acting as Inviter 0, now a friend, a check-in at venue 5 and a suggestion there both
        // notify the user.
        ok(h -> JalsatraAPI.checkin(5, h));
        ok(h -> JalsatraAPI.suggestToPlay(5, 7008, h));
        use(mine);
        list.scrollToPosition(0);
        Harness.pullToRefresh(screenView(main, NotificationsFragment.class).findViewById(R.id.swipe));
        // A pull to refresh brings the newest notifications to the top.
        Harness.waitFor("the suggestion on top", () -> list.getAdapter().getItemCount() > 0
                && rowTexts(list, 0).contains("Inviter 0 suggested Blue Hour at Sunset Club."));
        row(list, 0).performClick();
        // Tapping a suggestion opens a dialog showing the suggested song.
        shows("Blue Hour");
        ShadowDialog.getLatestDialog().dismiss();

        // The check-in produced its own notification, just below the suggestion.
        assertEquals("Inviter 0 checked in at Sunset Club.", rowTexts(list, 1).get(1));
        // Position 2 now holds the newest remaining invitation, Inviter 9's; tapping it opens the
        // sender's profile.
        row(list, 2).performClick();
        View profile = screenView(main, ProfileFragment.class);
        Harness.waitFor("the inviter's profile", () -> "Inviter 9".equals(text(profile, R.id.profile_name)));
    }

    @Test
    public void j20OwnProfileFriendsAvatarAndMenu() throws Exception {
        User fay = Harness.signUp("Fay Friend");
        String[] friend = session();
        User me = Harness.signUp("Otto Own");
        // befriend leaves Otto signed in as Fay's friend, so the check-in and queued song below
        // are his.
        befriend(fay, friend, me, session());
        ok(h -> JalsatraAPI.checkin(1, h));
        ok(h -> JalsatraAPI.addToQueue(1, 7009, h));
        MainActivity main = open();
        View profile = profileTab(main);
        // The stats load asynchronously; the queue count reaching 1 signals they have arrived.
        Harness.waitFor("the stats", () -> "1".equals(text(profile, R.id.add_to_queue_count)));
        assertEquals("Otto Own", text(profile, R.id.profile_name));
        assertEquals(main.getString(R.string.checkins, 1), text(profile, R.id.checkins));
        assertEquals("1", text(profile, R.id.friends_count));
        RecyclerView recent = profile.findViewById(R.id.recycler);
        Harness.waitFor("recent activities", () -> recent.getAdapter().getItemCount() == 1 && row(recent, 0) != null);
        // The queued song shows up as the single recent activity.
        assertTrue(Harness.texts(row(recent, 0)).contains("Golden Mile"));
        row(recent, 0).performClick();
        shows("Golden Mile");
        ShadowDialog.getLatestDialog().dismiss();

        profile.findViewById(R.id.show_friends).performClick();
        // The friends dialog's title names whose friends are listed.
        shows(main.getString(R.string.users_friends, "Otto Own"));
        RecyclerView friends = dialog().findViewById(R.id.recycler);
        row(friends, 0).performClick();
        // Dismissing the dialog leaves the navigation the row tap started.
        ShadowDialog.getLatestDialog().dismiss();
        View friendProfile = screenView(main, ProfileFragment.class);
        Harness.waitFor("the friend's profile", () -> "Fay Friend".equals(text(friendProfile, R.id.profile_name)));
        // Going back returns from the friend's profile to the user's own.
        main.onBackPressed();
        View own = screenView(main, ProfileFragment.class);
        Harness.waitFor("the own profile again", () -> "Otto Own".equals(text(own, R.id.profile_name)));

        // Change avatar: the system asks for storage, a camera app writes the photo, the scaled picture is uploaded.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(camera, capture);
        own.findViewById(R.id.change_avatar).performClick();
        // The avatar button first asks for storage permission with request code 1.
        assertEquals(1, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // Robolectric only records the request, so the test grants the permissions and delivers
        // the result itself.
        main.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Harness.waitFor("the chooser", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        // A gallery pick whose file the device cannot name is passed over.
        ListView gallery = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 of the chooser is the gallery pick, per the comment above.
        gallery.performItemClick(gallery.getAdapter().getView(1, null, gallery), 1, 1);
        Uri picked = Uri.parse("content://media/external/images/media/404");
        // A cursor with a DATA column but no rows means the picked URI resolves to no file path.
        RoboCursor none = new RoboCursor();
        none.setColumnNames(List.of(MediaStore.Images.ImageColumns.DATA));
        none.setResults(new Object[0][]);
        shadowOf(main.getContentResolver()).setCursor(picked, none);
        // Returns the gallery result; with no path the pick is dropped, and the second chooser
        // shows no upload took place.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        own.findViewById(R.id.change_avatar).performClick();
        Harness.waitFor("the chooser again", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 of the chooser is the camera.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        Intent shot = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        // Written unbuffered and left open: closing a ParcelFileDescriptor here needs java.io opened to Robolectric.
        OutputStream out = main.getContentResolver().openOutputStream(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // A blank 1200 by 900 JPEG stands in for the captured photo.
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", out);
        out.flush();
        shadowOf(main).receiveResult(shot, Activity.RESULT_OK, null);
        // The upload has finished once the logged user's image path contains /uploads/.
        Harness.waitFor("the new avatar stored", () -> User.getLogged().getRawImage().contains("/uploads/"));
        String url = User.getLogged().getRawImage();
        assertEquals(url, ok(h -> JalsatraAPI.userDetails(me.getMooziId(), h)).optString("image_url"));
        BufferedImage uploaded = ImageIO.read(new URL(url));
        // A 1200 by 900 photo arrives as a 600 by 600 image, so the app resizes it before
        // uploading.
        assertEquals(600, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        // The new avatar is shown once the image loader's memory cache holds a key beginning with
        // its URL.
        Harness.waitFor("the new avatar shown", () -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(url)));

        // On the user's own profile the header's more button opens the menu.
        own.findViewById(R.id.header).findViewById(R.id.more).performClick();
        screenView(main, MenuFragment.class);
    }

    @Test
    public void j21OtherUserInviteAcceptRemoveAndDedicate() throws Exception {
        User other = Harness.signUp("Bea Buddy");
        String[] theirs = session();
        User me = Harness.signUp("Max Inviter");
        String[] mine = session();
        befriend(other, theirs, me, mine);
        ok(h -> JalsatraAPI.checkin(1, h));
        MainActivity main = open();
        View own = profileTab(main);
        Harness.waitFor("a friend", () -> "1".equals(text(own, R.id.friends_count)));
        own.findViewById(R.id.show_friends).performClick();
        shows(main.getString(R.string.users_friends, "Max Inviter"));
        row(dialog().findViewById(R.id.recycler), 0).performClick();
        ShadowDialog.getLatestDialog().dismiss();
        View profile = screenView(main, ProfileFragment.class);
        // On another user's profile the friendship label offers removal while the two are friends.
        Harness.waitFor("their profile", () -> main.getString(R.string.friend_remove).equals(text(profile, R.id.friendship)));
        assertEquals("1", text(profile, R.id.friends_count));

        // On another user's profile the same more button toggles the friendship instead of opening
        // the menu.
        profile.findViewById(R.id.header).findViewById(R.id.more).performClick();
        Harness.waitFor("removed", () -> main.getString(R.string.friend_invite).equals(text(profile, R.id.friendship)));
        assertEquals("0", text(profile, R.id.friends_count));
        // Removal reaches the server: the user's friend list is empty.
        assertEquals(0, ok(h -> JalsatraAPI.friends(me.getMooziId(), h)).optJSONArray("data").length());

        profile.findViewById(R.id.header).findViewById(R.id.more).performClick();
        // A second press sends a new invitation, and the label changes to offer cancelling it.
        Harness.waitFor("invited", () -> main.getString(R.string.friend_uninvite).equals(text(profile, R.id.friendship)));
        use(theirs);
        // Acting as the invited user, the server's friendship_status toward the inviter is
        // asserted to be 2 while the invitation is pending.
        assertEquals(2, ok(h -> JalsatraAPI.userDetails(me.getMooziId(), h)).optInt("friendship_status"));
        ok(h -> JalsatraAPI.acceptInvitation(me.getMooziId(), h));
        use(mine);
        // The profile shows the acceptance only after a pull to refresh reloads it.
        Harness.pullToRefresh(profile.findViewById(R.id.refresher));
        Harness.waitFor("friends again", () -> main.getString(R.string.friend_remove).equals(text(profile, R.id.friendship))
                && "1".equals(text(profile, R.id.friends_count)));

        profile.findViewById(R.id.dedicateButton).performClick();
        PickSongFragment picks = screen(main, PickSongFragment.class);
        // The picker remembers whom the song is dedicated to.
        assertEquals(other.getMooziId(), picks.dedicateTo);
        RecyclerView songs = picks.getView().findViewById(R.id.recycler);
        View[] pick = new View[1];
        Harness.waitFor("the venue's picks", () -> {
            // Only rows tagged with a Song are picks; other rows are skipped, and the last
            // matching row found is the one used.
            for (int i = 0; i < songs.getChildCount(); i++) if (songs.getChildAt(i).getTag() instanceof Song) pick[0] = songs.getChildAt(i);
            return pick[0] != null;
        });
        pick[0].performClick();
        View song = dialog();
        assertEquals(main.getString(R.string.dedicate_song), ((TextView) song.findViewById(R.id.play_it_now_text)).getText().toString());
        // In dedicate mode the song dialog's main button dedicates and the add-to-queue button is
        // hidden.
        assertEquals(View.GONE, song.findViewById(R.id.add_to_queue).getVisibility());
    }

    @Test
    public void j22EditProfileNameAndPassword() throws Exception {
        User me = Harness.signUp("Edda Editor");
        MainActivity main = open();
        menu(main, R.string.menu_edit_profile);
        View edit = screenView(main, EditProfileFragment.class);
        assertEquals("Edda Editor", text(edit, R.id.username));
        assertEquals(me.getEmail(), text(edit, R.id.email));
        type(edit, R.id.username, "Edda Renamed");
        // Changing the password requires the current one, which Harness.signUp gives every user.
        type(edit, R.id.old_password, "secret1");
        type(edit, R.id.password, "secret9");
        edit.findViewById(R.id.save).performClick();
        toast(main.getString(R.string.profile_updated));
        // Saving returns to the menu.
        screen(main, MenuFragment.class);
        assertEquals("Edda Renamed", User.getLogged().getName());
        // The new name is on the server as well as in the stored user.
        assertEquals("Edda Renamed", ok(h -> JalsatraAPI.userDetails(me.getMooziId(), h)).optString("name"));
        RequestParams login = new RequestParams();
        login.put("email", me.getEmail());
        login.put("password", "secret9");
        // Logging in with the new password succeeds and returns the new name.
        assertEquals("Edda Renamed", ok(h -> JalsatraAPI.login(login, h)).optString("name"));
    }

    @Test
    public void j23MenuScreensAboutLinksLogoutAndDeleteAccount() throws Exception {
        Harness.signUp("Mina Menu");
        String[] mine = session();
        MainActivity main = open();
        menu(main, R.string.menu_transaction_history);
        screen(main, TransactionsHistoryFragment.class);
        main.onBackPressed();
        menu(main, R.string.menu_disconnect_spotify);
        assertTrue(Harness.texts(screenView(main, SpotifyDisconnectFragment.class)).contains(main.getString(R.string.spotify_disconnect_text)));
        main.onBackPressed();
        menu(main, R.string.menu_about);
        View about = screenView(main, AboutFragment.class);
        // The keys and buttons arrays are paired by index, and each button must open its
        // configured link.
        String[] keys = {"facebook.link", "twitter.link", "terms.link", "privacy.link"};
        int[] buttons = {R.id.facebookButton, R.id.twitterButton, R.id.termsButton, R.id.privacyButton};
        for (int i = 0; i < 4; i++) {
            about.findViewById(buttons[i]).performClick();
            Intent view = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The link is read from Config, so the test follows whatever the configuration holds.
            assertEquals(Config.getParameter(keys[i]), view.getDataString());
        }
        main.onBackPressed();

        View menu = screenView(main, MenuFragment.class);
        menu.findViewById(R.id.logout).performClick();
        shows(main.getString(R.string.logout_confirmation));
        // Confirming logs out at once: the stored user is cleared and AuthActivity starts while
        // MainActivity finishes.
        dialog().findViewById(R.id.confirm).performClick();
        assertNull(User.getLogged());
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Restoring the old keys lets the test check that the server no longer accepts them.
        use(mine);
        // The logout request runs asynchronously, so the check is repeated until the server
        // rejects the old key.
        Harness.waitFor("the server's logout", () -> "invalid_public_key".equals(ok(h -> JalsatraAPI.start(h)).optString("message")));

        User gone = Harness.signUp("Dora Deleted");
        MainActivity second = open();
        menu(second, R.string.menu_delete_account);
        // The delete request needs two confirmations: one to send it, and one to close the notice.
        dialog().findViewById(R.id.confirm).performClick();
        shows("The request to remove your account from the Jalsatra system has been sent. After we accept your request, all your data will be deleted");
        dialog().findViewById(R.id.confirm).performClick();
        assertNull(User.getLogged());
        assertEquals(AuthActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        RequestParams login = new RequestParams();
        login.put("email", gone.getEmail());
        login.put("password", "secret1");
        // The deleted account's credentials no longer log in.
        assertEquals("wrong_credentials", ok(h -> JalsatraAPI.login(login, h)).optString("message"));
    }

    @Test
    public void refusalsAndEmptyStates() throws Exception {
        Harness.signUp("Ivy Idle");
        // New users already have notifications; each is deleted so the list starts empty.
        JSONArray welcome = ok(h -> JalsatraAPI.notifications(h)).optJSONArray("notifications");
        for (int i = 0; i < welcome.length(); i++) {
            int id = welcome.optJSONObject(i).optInt("id");
            ok(h -> JalsatraAPI.removeNotification(id, h));
        }
        MainActivity main = open();
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        tabs.setSelectedItemId(R.id.nav_graph_notifications);
        View notifications = screenView(main, NotificationsFragment.class);
        Harness.waitFor("the empty notice", () -> Harness.texts(notifications).contains(main.getString(R.string.empty_notifications)));
        // A refresh the server refuses ends its spinner and tells so.
        Harness.failedRefresh(notifications.findViewById(R.id.swipe), notifications);

        // A profile that is gone: its toast, and back to the list.
        main.navigateTo(R.id.notificationsShowUser, bundle(999999));
        // A user id the server does not know yields a toast and a return to the notifications
        // list.
        toast(main.getString(R.string.user_not_found));
        screen(main, NotificationsFragment.class);

        // Dedicating: not to a user who does not allow it, and not without a venue.
        main.navigateTo(R.id.notificationsShowUser, bundle(3));
        // User 3 in the seed data is Chloe Martin, whose profile refuses dedications.
        View chloe = screenView(main, ProfileFragment.class);
        Harness.waitFor("chloe", () -> "Chloe Martin".equals(text(chloe, R.id.profile_name)));
        chloe.findViewById(R.id.dedicateButton).performClick();
        shows(main.getString(R.string.cant_dedicate_text));
        ShadowDialog.getLatestDialog().dismiss();
        main.onBackPressed();
        main.navigateTo(R.id.notificationsShowUser, bundle(2));
        View ben = screenView(main, ProfileFragment.class);
        Harness.waitFor("ben", () -> "Ben Okafor".equals(text(ben, R.id.profile_name)));
        // Ben allows dedications, but this user has not checked in anywhere, so only a toast
        // appears.
        ben.findViewById(R.id.dedicateButton).performClick();
        assertEquals(main.getString(R.string.dedicate_song_select_venue), ShadowToast.getTextOfLatestToast());
        // The toast leaves the profile on screen.
        screen(main, ProfileFragment.class);

        // Editing: a new password needs the right old one; the email cannot be edited.
        menu(main, R.string.menu_edit_profile);
        View edit = screenView(main, EditProfileFragment.class);
        // Tapping the email field only explains that it cannot be edited.
        edit.findViewById(R.id.email).performClick();
        assertEquals(main.getString(R.string.email_not_editable), ShadowToast.getTextOfLatestToast());
        type(edit, R.id.password, "secret9");
        edit.findViewById(R.id.save).performClick();
        // A new password without the old one is refused before any save.
        toast(main.getString(R.string.profile_edit_old_password_required));
        type(edit, R.id.old_password, "wrong");
        edit.findViewById(R.id.save).performClick();
        // A wrong old password is refused as well.
        toast(main.getString(R.string.profile_edit_wrong_old_password));
        // After both refusals the edit screen stays open.
        screen(main, EditProfileFragment.class);
    }

    // ---- helpers ----

    /** Opens the main screen for the stored user as Harness.openMain does, without signing a new one up. */
    private static MainActivity open() {
        // Location permission is granted before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the started activity a fixed location fix.
        Harness.fix(40.7128, -74.0060);
        // Ready once navigation is set up and the bottom tabs are visible.
        Harness.waitFor("the tabs", () -> main.navController != null
                && main.findViewById(R.id.bottom_navigation).getVisibility() == View.VISIBLE);
        return main;
    }

    private static String[] session() {
        // The three stored keys and the stored logged user together decide whom API calls act as.
        return new String[]{FD.prefs().get("privateKey"), FD.prefs().get("publicKey"), FD.prefs().get("cableToken"),
                (String) FD.storage().read("loggedUser")};
    }

    /** Acts on the server as the user of that session. */
    private static void use(String[] session) {
        // Restores the four values in the same order session read them.
        FD.prefs().set("privateKey", session[0]);
        FD.prefs().set("publicKey", session[1]);
        FD.prefs().set("cableToken", session[2]);
        FD.storage().save("loggedUser", session[3]);
    }

    /** The first session's user invites the second's, who accepts and stays signed in. */
    private static void befriend(User inviter, String[] theirs, User invited, String[] mine) {
        // The invitation is sent as the inviter; the acceptance, made as the invited user, leaves
        // that user signed in.
        use(theirs);
        ok(h -> JalsatraAPI.inviteFriend(invited.getMooziId(), h));
        use(mine);
        ok(h -> JalsatraAPI.acceptInvitation(inviter.getMooziId(), h));
    }

    /** The server's answer to a call, success or failure. */
    private static JSONObject ok(Consumer<ResponseHandler> call) {
        // Unlike a call that fails on refusal, failures are returned too, so tests can assert the
        // server's refusal messages.
        JSONObject[] answer = new JSONObject[1];
        call.accept(new ResponseHandler() {
            @Override public void onSuccess(JSONObject json) { answer[0] = json; }
            @Override public void onFailure(JSONObject json) { answer[0] = json; }
            // A failure without a body is turned into an empty JSONObject, so the wait still ends.
            @Override public void onFailure() { answer[0] = new JSONObject(); }
        });
        Harness.waitFor("the server", () -> answer[0] != null);
        return answer[0];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T screen(MainActivity main, Class<T> type) {
        Fragment[] found = new Fragment[1];
        // Polls until the nav host's current child fragment is of the wanted type and already has
        // a view.
        Harness.waitFor(type.getSimpleName(), () -> {
            Fragment host = main.getSupportFragmentManager().getPrimaryNavigationFragment();
            // Screens are children of the nav host, the activity's primary navigation fragment.
            found[0] = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
            return type.isInstance(found[0]) && found[0].getView() != null;
        });
        return (T) found[0];
    }

    private static View screenView(MainActivity main, Class<? extends Fragment> type) {
        return screen(main, type).getView();
    }

    private static View profileTab(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_graph_profile);
        return screenView(main, ProfileFragment.class);
    }

    /** Profile tab, its menu button, then the menu row with that text. */
    private static void menu(MainActivity main, int item) {
        // The menu is reached from the own profile's header more button.
        profileTab(main).findViewById(R.id.header).findViewById(R.id.more).performClick();
        RecyclerView rows = screenView(main, MenuFragment.class).findViewById(R.id.recycler);
        // The menu always shows five rows; each is scrolled into view because only laid-out rows
        // have a holder.
        Harness.waitFor("menu rows", () -> rows.getAdapter().getItemCount() == 5);
        for (int i = 0; i < 5; i++) {
            rows.scrollToPosition(i);
            View row = row(rows, i);
            if (row != null && Harness.texts(row).contains(main.getString(item))) {
                row.performClick();
                return;
            }
        }
        // No row carrying the requested text fails the test.
        throw new AssertionError("no menu row " + main.getString(item));
    }

    private static android.os.Bundle bundle(int userId) {
        android.os.Bundle b = new android.os.Bundle();
        // The navigation destination reads the profile's user from the user_id key.
        b.putInt("user_id", userId);
        return b;
    }

    private static View dialog() {
        // Reads the latest dialog's view tree, whether or not it is still showing.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Waits for a shown dialog with that text. */
    private static void shows(String text) {
        // The wait holds only for a dialog that is showing and contains the text.
        Harness.waitFor(text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Harness.texts(dialog()).contains(text));
    }

    private static void toast(String text) {
        // Only the newest toast counts, so an earlier toast with the same text cannot satisfy a
        // later wait.
        Harness.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the field's text directly, without key events.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static View row(RecyclerView list, int position) {
        // Idling 100 ms lets layout run after a scroll before the holder is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A position not laid out yet gives null rather than a view.
        return holder == null ? null : holder.itemView;
    }

    private static List<String> rowTexts(RecyclerView list, int position) {
        View row = row(list, position);
        // An empty list stands for a row that is not laid out.
        return row == null ? List.of() : Harness.texts(row);
    }

    /** A finger drags the row to the left across the list and lifts. */
    private static void swipeLeft(RecyclerView list, int position) {
        View row = row(list, position);
        // The drag starts at the row's vertical centre, 90% of the way across the list.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.9f;
        // Moving 80% of the list width to the left; in a 1000-pixel list, from x 900 to x 100.
        drag(list, x, y, -list.getWidth() * 0.8f, 0);
    }

    private static void drag(View view, float x, float y, float dx, float dy) {
        // All events share one down time, as a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves 30 ms apart each cover a tenth of the drag; with dx -800, x falls by 80
            // per step.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        // Lifting at 330 ms, on the last move's position.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 330, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // One second of idle time lets the swipe animation and the removal finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
