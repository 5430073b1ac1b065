/*
 * Shows a user's profile (name, counters, avatar with a blurred copy as background, recent
 * activity list) and lets the viewer change their own avatar, manage a friendship with another
 * user, list that user's friends or dedicate them a song. onCreateView reads the arguments into
 * the shared user and userId fields, then requests details: with userId 0 it falls back to the
 * logged user and refreshes it through detailsResponse, which updates the existing User in place;
 * otherwise detailsFullResponse builds a new User from the response. Both handlers refill the
 * adapter and then call setViews and setupFriendship, which read user and isLogged. isLogged
 * switches between own-profile mode (menu, avatar change, edit) and other-user mode (friendship
 * button, dedicate). The friendship, friends-list and avatar actions each show a LoaderView that
 * their success handler removes.
 */
package com.jalsatra.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.os.BundleKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.ralvovio.framework.FD;
import com.jalsatra.Config;
import com.jalsatra.DB;
import com.jalsatra.Jalsatra;
import com.jalsatra.R;
import com.jalsatra.adapters.UserActivityAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.api.SimpleResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.UploadImageHelper;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.User;
import com.jalsatra.models.UserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.thekhaeng.pushdownanim.PushDownAnim;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import kotlin.Pair;

import org.json.JSONObject;

public class ProfileFragment extends MainFragment implements UsersAlert.UsersAlertListener {
    /**
     * isLogged is true when the shown profile belongs to the logged-in user and is recomputed in
     * onCreateView and setUser; profileView is true only when onCreateView fell back to the logged
     * user, and it keeps the back button hidden.
     */
    private boolean isLogged = true, profileView;
    private int lastHighlighted;
    private User user;
    private UserActivityAdapter adapter;
    private View friendsView, moreView, profileGradient, dedicateBackground;

    //Views

    private ImageLoader imageLoader;
    private SwipeRefreshLayout refresher;

    private ImageView image, background;
    private RecyclerView recycler;
    private RelativeLayout main;
    private RecyclerViewHeader header;
    private TextView name, checkins, votesCount, addToQueueCount, playNowCount, recentTitle, friendsCount, friendship;
    private Button dedicateButton;
    private View view;
    /**
     * 0 means no target user was given; it is set from the "user" or "user_id" argument, setUser
     * or setUserId.
     */
    private long userId = 0;

    // Images

    public static final int REQUEST_IMAGE_CAPTURE = 1023;

    // All listeners
    ImageLoadingListener imageListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // Once the avatar bitmap has loaded, a blurred copy of it fills the background view.
            Blurry.with(main()).from(loadedImage).into(background);
        }
    };

    /**
     * Used for the own-profile load and for pull-to-refresh. It calls update on the current user,
     * so user must already be non-null when the request is made.
     */
    ResponseHandler detailsResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            List<UserActivity> activities = UserActivity.initAll(response.optJSONArray("recent_activities"));
            adapter.setItems(activities);
            adapter.notifyDataSetChanged();
            user.update(response);
            // The views are redrawn only after user has absorbed the response, so the counters and
            // friendship label show the new data.
            setViews();
            setupFriendship();
            refresher.setRefreshing(false);

            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            refresher.setRefreshing(false);
            // An unknown user produces a toast and leaves the screen. getActivity is checked first
            // because the fragment may be detached by the time the response arrives.
            if ("user_not_found".equals(response.optString("message"))) {
                Toast.makeText(main(), R.string.user_not_found, Toast.LENGTH_SHORT).show();
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
            } else {
                Toast.makeText(main(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Used when the profile is opened by id, where user may be null or stale. It replaces user
     * with a fresh User built from the response.
     */
    ResponseHandler detailsFullResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            List<UserActivity> activities = UserActivity.initAll(response.optJSONArray("recent_activities"));
            adapter.setItems(activities);
            adapter.notifyDataSetChanged();
            user = new User(response);
            setViews();
            setupFriendship();
            refresher.setRefreshing(false);

            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            if ("user_not_found".equals(response.optString("message"))) {
                Toast.makeText(main(), R.string.user_not_found, Toast.LENGTH_SHORT).show();
                if(getActivity() != null) {
                    getActivity().onBackPressed();
                }
            } else {
                Toast.makeText(main(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Bound to the "more" button only in own-profile mode.
     */
    private View.OnClickListener moreClick = view -> navigation().navigateTo(
            R.id.showMenu
    );


    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }
    };

    /**
     * The camera is started here only when UploadImageHelper.permissions returns true; otherwise
     * onRequestPermissionsResult starts it once the storage permission is granted.
     */
    private View.OnClickListener onChangeAvatar = view -> {
        if(UploadImageHelper.permissions(getActivity()))
            UploadImageHelper.dispatchTakePictureIntent(getActivity(), REQUEST_IMAGE_CAPTURE);
    };

    /**
     * Loads the shown user's friends. setViews binds this listener only when the friends count is
     * above zero.
     */
    private View.OnClickListener friendsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LoaderView.prepare(main(), main).alpha(0.5f).render();
            JalsatraAPI.friends(user.getId(), friendsResponse);
        }
    };

    /**
     * Picks the API call from the friendship state read at click time: NONE invites, TO_ACCEPT
     * accepts, and INVITED or FRIENDS deletes. Each call targets the user's getMooziId and reports
     * to friendshipResponse.
     */
    private View.OnClickListener onFriendship = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("friendship ", "" + user.getFriendship());
            if(user.getFriendship() == User.FRIENDSHIP_NONE) {
                LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
                JalsatraAPI.inviteFriend(user.getMooziId(), friendshipResponse);
            }

            if(user.getFriendship() == User.FRIENDSHIP_TO_ACCEPT) {
                LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
                JalsatraAPI.acceptInvitation(user.getMooziId(), friendshipResponse);
            }

            if(user.getFriendship() == User.FRIENDSHIP_INVITED || user.getFriendship() == User.FRIENDSHIP_FRIENDS) {
                LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
                JalsatraAPI.deleteFriend(user.getMooziId(), friendshipResponse);
            }
        }
    };

    private View.OnClickListener backClick = view -> navigation().navigateUp();

    /**
     * On the own profile this opens EditProfileFragment. On another profile it first requires
     * canDedicate and a selected current venue, then opens the song picker with the user's id
     * under "dedicate_to".
     */
    private final View.OnClickListener dedicateClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(isLogged) {
                showChild(new EditProfileFragment());
            } else {
                if (!user.canDedicate()) {
                    new TextAlert(main(), main().getString(R.string.cant_dedicate), main().getString(R.string.cant_dedicate_text));
                    return;
                }

                if (DB.currentVenue == null) {
                    Toast.makeText(main(), R.string.dedicate_song_select_venue, Toast.LENGTH_SHORT).show();
                    return;
                }

                navigation().navigateTo(
                        R.id.profileShowPickSong,
                        BundleKt.bundleOf(new Pair<>("dedicate_to", Integer.valueOf(user.getMooziId())))
                );
            }
        }
    };

    private ResponseHandler friendsResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            // An empty list opens no alert and gives no feedback beyond removing the loader. A tap
            // on a listed user comes back through onUsersAlertItemTap.
            List<User> users = User.initAll(response.optJSONArray("data"));
            if(users.size() > 0) {
                new UsersAlert(getContext(),
                        ProfileFragment.this, main().getString(R.string.users_friends, user.getName()),
                        users
                );
            }

            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            Toast.makeText(main(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    };

    private ResponseHandler friendshipResponse = new SimpleResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            // Maps the server message to a new state: friend_created gives INVITED, friend_deleted
            // gives NONE and lowers the friends count by one, and friend_accepted gives FRIENDS.
            // Any other message leaves the state unchanged, but the button is still redrawn.
            String message = response.optString("message");
            if(message.equals("friend_created"))
                user.setFriendship(User.FRIENDSHIP_INVITED);

            if(message.equals("friend_deleted")) {
                user.setFriendship(User.FRIENDSHIP_NONE);
                user.decrementFriends();
            }

            if(message.equals("friend_accepted"))
                user.setFriendship(User.FRIENDSHIP_FRIENDS);

            setupFriendship();

            LoaderView.remove();
        }
    };

    // Responses
    private ResponseHandler avatarResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            // Stores the uploaded image URL on user and persists it, so that setViews reloads the
            // avatar from the new URL.
            user.setImage(response.optString("image_url"));
            User.save(user);
            // setViews touches views, so it is posted to the UI thread, unless the screen is gone.
            if (getActivity() != null) getActivity().runOnUiThread(() -> setViews());
            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
        }
    };

    /**
     * A "user" argument (an encoded User) sets both user and userId. A non-zero "user_id" then
     * overrides userId, so the two can disagree; onCreateView checks for this. Example: user with
     * id 5 and user_id 7 give userId 7, so the list is cleared and id 7 is fetched in full.
     */
    void fetchArguments() {
        if(getArguments() == null) {
            return;
        }

        if(getArguments().getString("user") != null) {
            user = User.decode(getArguments().getString("user"));
            userId = user.getMooziId();
        }

        // getInt returns 0 when the key is missing, so an absent "user_id" leaves userId as it
        // was.
        int userId = getArguments().getInt("user_id");
        if(userId != 0) {
            this.userId = userId;
        }
    }

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh re-requests the current user's details through detailsResponse, which
            // updates in place; it depends on user being set.
            LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
            JalsatraAPI.userDetails(user.getMooziId(), detailsResponse);
        }
    };

    /**
     * Finds every view, resolves the target user, wires the list and its header, starts the
     * details request that fits the case, and binds the buttons according to isLogged.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.profile_fragment, container, false);
        background = view.findViewById(R.id.profile_background);
        main = view.findViewById(R.id.main);
        recycler = view.findViewById(R.id.recycler);
        header = view.findViewById(R.id.header);
        image = view.findViewById(R.id.profile_image);
        name = view.findViewById(R.id.profile_name);
        checkins = view.findViewById(R.id.checkins);
        votesCount = view.findViewById(R.id.votes_count);
        addToQueueCount = view.findViewById(R.id.add_to_queue_count);
        playNowCount = view.findViewById(R.id.play_now_count);
        recentTitle = view.findViewById(R.id.recent_title);
        friendsCount = view.findViewById(R.id.friends_count);
        friendsView = view.findViewById(R.id.friends_view);
        friendship = view.findViewById(R.id.friendship);
        moreView = view.findViewById(R.id.moreView);
        refresher = view.findViewById(R.id.refresher);
        dedicateButton = view.findViewById(R.id.dedicateButton);
        dedicateBackground = view.findViewById(R.id.dedicateBackground);
        profileGradient = view.findViewById(R.id.profileGradient);

        // This must run before the user and userId checks below, because it is what sets both
        // fields.
        fetchArguments();

        // The adapter survives view recreation, so activities already loaded are kept when the
        // fragment returns from the back stack.
        if(adapter == null)
            adapter = new UserActivityAdapter(getActivity());

        // With no user, or a cached user that differs from the target, the list is emptied so the
        // previous profile's activities do not show while loading. A matching cached user is drawn
        // straight away.
        if(user == null || user.getMooziId() != userId) {
            List<UserActivity> activities = new ArrayList<>();
            adapter.setItems(activities);
        } else {
            isLogged = userId == User.getLogged().getMooziId();
            setViews();
        }

        refresher.setOnRefreshListener(refreshListener);

        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        recycler.addOnScrollListener(scrollListener);
        header.attachTo(recycler);
        // Touches on the header are forwarded to the recycler so that dragging the header scrolls
        // the list. The event is always consumed, and any exception from forwarding is printed and
        // swallowed.
        header.setOnTouchListener((v, event) -> {
            try {
                recycler.onTouchEvent(event);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        });

        User logged = User.getLogged();
        // With no target id, the logged user is used when no user was supplied, and only then is
        // profileView set.
        if(userId == 0) {
            if(user == null) {
                user = logged;
                profileView = true;

                isLogged = true;
            }

            LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
            JalsatraAPI.userDetails(user.getMooziId(), detailsResponse);
            // Draws the cached data at once while the refresh request is in flight.
            setViews();
        } else {
            isLogged = userId == User.getLogged().getMooziId();
            profileView = false;

            // This loader is rendered without the 0.5 alpha used by the other loaders.
            LoaderView.prepare(getActivity(), main).render();
            JalsatraAPI.userDetails(userId, detailsFullResponse);
        }

        FD.view().click(view, onChangeAvatar, R.id.change_avatar);
        // The same button opens the menu on the own profile and toggles the friendship on other
        // profiles.
        FD.view().click(view, isLogged ? moreClick : onFriendship, R.id.more);
        // The back control is shown only when a specific profile was opened, not for the fallback
        // own profile.
        if(!profileView) {
            FD.view().click(view, backClick, R.id.back);
            FD.view(view).get(R.id.backView).setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * The friendship label follows the state; a state matching none of the four constants keeps
     * the previous text. In own-profile mode only the "more" view is shown.
     */
    private void setupFriendship() {
        if(isLogged) {
            moreView.setVisibility(View.VISIBLE);
            friendship.setVisibility(View.GONE);
        } else {
            moreView.setVisibility(View.GONE);
            friendship.setVisibility(View.VISIBLE);

            if(user.getFriendship() == User.FRIENDSHIP_NONE)
                friendship.setText(R.string.friend_invite);

            if(user.getFriendship() == User.FRIENDSHIP_TO_ACCEPT)
                friendship.setText(R.string.friend_accept);

            if(user.getFriendship() == User.FRIENDSHIP_INVITED)
                friendship.setText(R.string.friend_uninvite);

            if(user.getFriendship() == User.FRIENDSHIP_FRIENDS)
                friendship.setText(R.string.friend_remove);

            friendsCount.setText(String.valueOf(user.getFriendsCount()));
        }
    }


    /**
     * Sets the target before the view is built. A "user" or "user_id" argument read later in
     * fetchArguments overrides it.
     */
    public void setUser(User user) {
        this.user = user;
        userId = user.getMooziId();
        isLogged = user.getMooziId() == User.getLogged().getMooziId();
    }

    /**
     * Returns early when detached, because main() and the views need the activity. friendsClick is
     * bound on every call, but only while the friends count is positive.
     */
    private void setViews() {
        if(getActivity() == null)
            return;

        name.setText(user.getName());
        checkins.setText(main().getString(R.string.checkins, user.getCheckins()));
        playNowCount.setText(String.valueOf(user.getPlayNow()));
        addToQueueCount.setText(String.valueOf(user.getAddToQueue()));
        votesCount.setText(String.valueOf(user.getVotesCount()));
        imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(user.getImage(), image, Jalsatra.imageDisplayOptionsUser, imageListener);
        friendsCount.setText(String.valueOf(user.getFriendsCount()));

        if(user.getFriendsCount() > 0) {
            FD.view().click(view, friendsClick, R.id.show_friends);
        }

        if(!isLogged) {
            FD.view(view).get(R.id.moreView).setVisibility(View.GONE);
            FD.view(view).get(R.id.camera).setVisibility(View.GONE);
            FD.view(view).get(R.id.change_avatar).setVisibility(View.GONE);
        } else {
            // In own-profile mode the header and the background's parent container are both set to
            // Config.getDimen(380), keeping them the same height.
            header.getLayoutParams().height = (int)Config.getDimen(380);
            ((RelativeLayout)background.getParent()).getLayoutParams().height = (int)Config.getDimen(380);
        }

        // The dedicate button and its background show only on other users' profiles, and the
        // gradient only on the own profile.
        dedicateButton.setVisibility(isLogged ? View.GONE : View.VISIBLE);
        profileGradient.setVisibility(isLogged ? View.VISIBLE : View.GONE);
        dedicateBackground.setVisibility(isLogged ? View.GONE : View.VISIBLE);
        PushDownAnim.setPushDownAnimTo(dedicateButton).setOnClickListener(dedicateClick);

        friendsView.setVisibility(user.getFriendsCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Handles only a successful camera result. The photo file is decoded through getPic with 400
     * before upload, and a null file abandons the upload. reset runs after the upload call has
     * started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGE_CAPTURE) {
            File file = UploadImageHelper.getCurrentPhotoFile(getActivity(), data);
            if (file == null) return;
            Bitmap bmp = UploadImageHelper.getPic(file.getAbsolutePath(), 400);
            FD.print("onActivityResult");
            JalsatraAPI.avatar(bmp, avatarResponse);
            LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
            UploadImageHelper.reset();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage permission request is handled; granting it goes straight on to the
        // camera.
        switch (requestCode) {
            // Only the storage permission request is handled. Granting it goes straight on to the camera.
            case UploadImageHelper.REQUEST_EXTERNAL_STORAGE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    UploadImageHelper.dispatchTakePictureIntent(getActivity(), REQUEST_IMAGE_CAPTURE);

                } else {

                    Toast.makeText(getActivity(), "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Only sets the target id. isLogged and the request choice are worked out from it later, in
     * onCreateView.
     */
    public void setUserId(long id) {
        userId = id;
    }

    @Override
    public void onUsersAlertItemTap(User user) {
        // Opens another profile with the tapped user encoded under "user", which fetchArguments
        // decodes.
        navigation().navigateTo(
                R.id.profileShowUser, BundleKt.bundleOf(new Pair<>("user", user.encode()))
        );
    }
}
