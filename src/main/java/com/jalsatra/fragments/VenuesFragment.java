/*
 * Shows a list of venues from the API, sorted by sortKey, with pull-to-refresh, toolbar search and
 * reloads driven by location events. One handler, venuesResponse, serves the initial load,
 * refresh, search and location paths, so the last reply to arrive fills the shared adapter. The
 * adapter and the loaded flag outlive the view: only the first onCreateView creates the adapter
 * and starts a request, and later views reattach the same data. Tapping a row opens the venue
 * screen. Tapping its status opens a playlist preview, and a user tap reported back through
 * onUsersAlertItemTap opens that user's screen.
 */
package com.jalsatra.fragments;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.os.BundleKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvovio.framework.events.Event;
import com.ralvovio.framework.events.EventListener;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.adapters.VenuesAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.PlaylistPreviewAlert;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.User;
import com.jalsatra.models.Venue;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

public class VenuesFragment extends MainFragment implements Toolbar.OnSearch, UsersAlert.UsersAlertListener {

    /**
     * Created only on the first view creation and kept afterwards, so the list survives view
     * recreation without a refetch.
     */
    private VenuesAdapter adapter;

    private RelativeLayout main;

    private RecyclerView recycler;

    /**
     * Becomes true after the first request, which stops later onCreateView calls from fetching
     * again or replacing the adapter.
     */
    private boolean loaded;

    private SwipeRefreshLayout swipe;

    /**
     * Null or empty means no search is active. Only then do location events refetch nearby venues.
     */
    private String searchPhrase;

    /**
     * Shared by every venue request in this fragment, whether it is a nearby load or a search.
     */
    ResponseHandler venuesResponse = new ResponseHandler() {

        @Override
        public void onSuccess(JSONObject jo) {
            // Returns early once the fragment is detached, before any loader, placeholder or list
            // view is touched.
            if (isDetached()) {
                return;
            }
            LoaderView.remove();
            // Drops an earlier placeholder so the new result is not hidden behind it.
            InfoView.removeFrom(main);
            List<Venue> venues = Venue.initAll(jo.optJSONArray("data"));
            // Orders venues by ascending sortKey() value, so a venue with 2 comes before one with
            // 5.
            Collections.sort(venues, new Comparator<Venue>() {
                public int compare(Venue v1, Venue v2) {
                    return v1.sortKey() - v2.sortKey();
                }
            });
            // Replaces the whole adapter contents, and notifyDataSetChanged redraws every row.
            adapter.setData(venues);
            adapter.notifyDataSetChanged();
            swipe.setRefreshing(false);
            // An empty result shows a placeholder in main, and the next successful reply removes
            // it.
            if (venues.size() == 0) {
                InfoView.prepare(main(), main, main().getString(R.string.no_venues)).icon(R.drawable.ic_map_marker).render();
            }
        }

        @Override
        public void onFailure(JSONObject json) {
            LoaderView.remove();
            swipe.setRefreshing(false);
            // The list keeps its previous data, and the server-problem placeholder is drawn over
            // it.
            InfoView.prepare(main(), main, main().getString(R.string.server_problem)).icon(R.drawable.ic_plug).render();
        }

    };

    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Shows a loader even though the swipe spinner is already visible. Both are cleared by
            // the response.
            LoaderView.prepare(main(), main).render();
            // Refreshes by current location, whatever search phrase is set.
            JalsatraAPI.venues(main().getCurrentLocation(), venuesResponse);
        }

    };

    View.OnClickListener onItemClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Toolbar.hideSearchKeyboard();
            // The row's tag is read as an int position in the adapter. A null item means no venue
            // there and the tap is ignored.
            Venue venue = adapter.getItem((int) v.getTag());
            if (venue == null) {
                return;
            }
            // The venue travels to the venue screen as its JSON under the key "venue".
            navigation().navigateTo(R.id.openVenue, BundleKt.bundleOf(new Pair("venue",venue.json())));
        }

    };

    View.OnClickListener onStatusClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Venue venue = adapter.getItem((int) v.getTag());
            if (venue == null) {
                return;
            }
            // This fragment is passed to the alert along with the venue.
            new PlaylistPreviewAlert(MainActivity.self, venue, VenuesFragment.this);
        }

    };

    View.OnClickListener onMapClick = v -> {
        navigation().navigateTo(R.id.showMap);
    };

    /**
     * Takes the first Location and ignores an empty call.
     */
    EventListener<Location> locationEventListener = new EventListener<Location>() {
        @Override
        public void onEvent(Location... locations) {
            if (locations.length == 0) {
                return;
            }
            Location location = locations[0];
            if (searchPhrase == null || searchPhrase.length() == 0) {
                JalsatraAPI.venues(location, venuesResponse);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.venues_fragment, container, false);
        swipe = v.findViewById(R.id.swipe);
        main = v.findViewById(R.id.main);
        recycler = v.findViewById(R.id.recycler);
        // First view only: starts the nearby request before the loader is drawn, and the response
        // handler removes the loader.
        if (!loaded) {
            adapter = new VenuesAdapter();
            JalsatraAPI.venues(main().getCurrentLocation(), venuesResponse);
            LoaderView.prepare(getActivity(), main).render();
            loaded = true;
        }
        Log.i("Venues","onCreate satet is null?"+(savedInstanceState == null));
        // Runs for every new view, so a recreated RecyclerView reattaches the retained adapter and
        // click listeners.
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter.setOnItemClick(onItemClick);
        adapter.setOnStatusClick(onStatusClick);
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        swipe.setOnRefreshListener(refreshListener);
        (new Toolbar(getActivity(), v)).title(R.string.chose_venue).map(onMapClick).search(this);
        // Subscribed each time a view is created and unsubscribed when it is destroyed.
        Event.subscribe("location", locationEventListener);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the subscription in onCreateView, so a destroyed view stops receiving
        // location reloads.
        Event.unsubscribe("location", locationEventListener);
    }

    @Override
    public void onSearch(String search) {
        // Ignored while the fragment has no activity.
        if (getActivity() == null) {
            return;
        }
        // An empty phrase reloads nearby venues without a loader and forgets the phrase, so
        // location events reload again.
        if (search.length() == 0) {
            searchPhrase = null;
            JalsatraAPI.venues(main().getCurrentLocation(), venuesResponse);
            return;
        }
        Log.i("search", search + " aa ");
        // Clears any placeholder and shows a loader before the search request starts.
        InfoView.removeFrom(main);
        LoaderView.prepare(main(), main).render();
        JalsatraAPI.venuesSearch(search, main().getCurrentLocation(), venuesResponse);
        // Set after the request starts. From here on, location events no longer overwrite the
        // search results.
        searchPhrase = search;
    }

    @Override
    public void onUsersAlertItemTap(User user) {
        // The tapped user is passed to the user screen in encoded form under the key "user".
        navigation().navigateTo(R.id.venuesPreviewShowUser, BundleKt.bundleOf(new Pair("user", user.encode())));
    }

}
