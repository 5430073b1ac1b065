/*
 * Shows the user's notifications in a paged list with swipe-to-refresh and swipe-to-delete rows.
 * The first page loads when the view is first created, and later pages load from the scroll
 * listener as the user nears the end. All responses flow through one shared handler that appends
 * items and advances the page counter. Pull-to-refresh and an accepted invitation reset the
 * counter and clear the adapter, so loading starts again from the first page. Tapping a
 * notification opens a user profile or a song dialog, depending on its type.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.os.BundleKt;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.adapters.NotificationsAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.api.SimpleResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.SwipeToDeleteCallback;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.PickSongAlert;
import com.jalsatra.models.Notification;
import com.jalsatra.models.Song;

import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

public class NotificationsFragment extends MainFragment implements NotificationsAdapter.NotificationAdapterListener {

    /**
     * Set after the first successful load. While true, a recreated view reuses the existing
     * adapter and its items instead of fetching again.
     */
    private boolean loaded;
    private NotificationsAdapter adapter;
    private RecyclerView recycler;
    private SwipeRefreshLayout swipe;
    private RelativeLayout main;
    /**
     * Count of pages loaded so far. It is compared with pages, the server's total_pages, to decide
     * whether another request is allowed.
     */
    private int page = 0;
    private int pages;
    /**
     * Guards the scroll listener so that only one next-page request is in flight at a time.
     */
    private boolean loading;

    /**
     * Called when a row is swiped away. A successful removal needs no further work here, while a
     * failure only shows a toast.
     */
    final SwipeToDeleteCallback.NotificationRemoveListener notificationRemoveListener = notification -> {
        JalsatraAPI.removeNotification(notification.getMooziId(), new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {

            }

            @Override
            public void onFailure(JSONObject response) {
                Toast.makeText(main(), R.string.delete_notification_problem, Toast.LENGTH_SHORT).show();
            }
        });
    };

    /**
     * Shared by the initial load, refresh, invitation reload and paging requests, so every
     * successful response appends to the adapter and increments page. For example, with
     * total_pages 3 the first response sets page to 1, and scrolling then requests pages 2 and 3.
     * After that, pages > page is false and paging stops.
     */
    ResponseHandler responseHandler = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            InfoView.removeFrom(main);
            List<Notification> notifications = Notification.initAll(response.optJSONArray("notifications"));
            pages = response.optInt("total_pages");
            adapter.addData(notifications);
            adapter.notifyDataSetChanged();
            swipe.setRefreshing(false);
            LoaderView.remove();

            // The empty message is based on this response's items only, not on the adapter's
            // total.
            if(notifications.size() == 0)
                InfoView.prepare(main(), main, main().getString(R.string.empty_notifications))
                        .icon(R.drawable.ic_envelope)
                        .render();

            page++;
            loaded = true;
            loading = false;
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            swipe.setRefreshing(false);
            loading = false;
            InfoView.prepare(main(), main, main().getString(R.string.server_problem))
                    .icon(R.drawable.ic_plug)
                    .render();
        }
    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Restarts from the first page: page returns to 0 and the old items are cleared, so
            // the handler's append rebuilds the list.
            LoaderView.prepare(main(), main).alpha(0.5f).render();
            JalsatraAPI.notifications(responseHandler);
            page = 0;
            adapter.clearData();
        }
    };
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int total = recyclerView.getLayoutManager().getItemCount();
            int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

            // Loads ahead when the last visible position is within five of the item count. For
            // example, with 20 items, reaching position 15 satisfies 20 <= 20 and fetches page +
            // 1.
            if (!loading && total <= last + 5) {
                if(pages > page) {
                    JalsatraAPI.notifications(page+1, responseHandler);
                    loading = true;
                }
            }
        }
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notifications_fragment, container, false );
        main = view.findViewById(R.id.main);
        recycler = view.findViewById(R.id.recycler);
        swipe = view.findViewById(R.id.swipe);

        new Toolbar(main(), view).title(R.string.notifications);

        if(!fromApp) {
            fromBg = true;
            highlightLastBar();
        }

        // A new adapter is made only here. On later view creations, the earlier adapter and its
        // loaded items are reattached below.
        if(!loaded) {
            adapter = new NotificationsAdapter(this, this);
            LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
            JalsatraAPI.notifications(responseHandler);
        }

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        new ItemTouchHelper(new SwipeToDeleteCallback(getContext(), adapter, notificationRemoveListener)).attachToRecyclerView(recycler);

        swipe.setOnRefreshListener(refreshListener);
        recycler.addOnScrollListener(scrollListener);

        // Opening the screen resets the navigation badge count to zero.
        navigation().notificationsBadge(0);

        return view;
    }

    public void onInvitationAccepted() {
        LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
        JalsatraAPI.notifications(responseHandler);
        page = 0;
        adapter.clearData();
    }

    /**
     * The two type checks are independent, and types other than these four do nothing. For user
     * types the related id must be numeric text, since Integer.parseInt throws on anything else.
     */
    public void onItemTap(Notification notification) {
        if(notification.getType().equals("relationship") || notification.getType().equals("checkin"))
            navigation().navigateTo(R.id.notificationsShowUser,
                    BundleKt.bundleOf(new Pair<>("user_id", Integer.parseInt(notification.getRelatedId()))));
        if(notification.getType().equals("pick") || notification.getType().equals("playback")) {
            LoaderView.prepare(MainActivity.self).alpha(0.5f).render();
            JalsatraAPI.song(notification.getRelatedId(), songResponse);
        }
    }
    /**
     * Builds the song from the whole response object and presents it in a PickSongAlert once the
     * loader is removed.
     */
    ResponseHandler songResponse = new SimpleResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            Song song = new Song(response);
            LoaderView.remove();
            new PickSongAlert(MainActivity.self, song);
        }
    };
}
