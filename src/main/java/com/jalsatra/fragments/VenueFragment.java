/*
 * Shows one venue: a map with a tinted marker, or the venue image when no map fragment is present,
 * then a list of offers and checked-in users, and a button to check in or out. The venue comes
 * from the "venue" JSON argument, from a value set by the deprecated factory, or from the last
 * state stored under "venue_fragment". When it comes from the argument or the factory, it is
 * written back to preferences. Venue details are fetched on every view creation and after each
 * checkout. Checking in records the venue in DB.currentVenue and switches the navigation graph.
 */
package com.jalsatra.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.os.BundleKt;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.ralvovio.framework.FD;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.adapters.UsersAdapter;
import com.jalsatra.adapters.VenueAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.HeaderString;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.models.Offer;
import com.jalsatra.models.User;
import com.jalsatra.models.Venue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

public class VenueFragment extends MainFragment implements OnMapReadyCallback {

    private ImageView venueImage;
    private RelativeLayout main;
    private View view;
    private RecyclerView recycler;
    private VenueAdapter adapter;
    private Button checkinButton;
    private Venue venue;
    /**
     * Set in onCreate and cleared on the first view creation, so the full loader appears only the
     * first time a view is built for this instance.
     */
    private boolean initLoad;

    private List<User> checkedIn = new ArrayList<>();
    private List<Offer> offers = new ArrayList<>();

    /**
     * A venue set here lives only in the field, so an instance created later without arguments
     * falls back to the stored state in onCreateView.
     */
    @Deprecated
    public static VenueFragment getInstance(Venue venue) {
        VenueFragment fragment = new VenueFragment();
        fragment.venue = venue;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built once per instance, so it outlives view recreation; usersListener
        // receives taps on users.
        adapter = new VenueAdapter(main(), usersListener);

        initLoad = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            view = inflater.inflate(R.layout.venue_fragment, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // Argument JSON takes precedence over a venue already set through getInstance.
        String venueJson = getArguments() == null ? null : getArguments().getString("venue");

        if (venueJson != null) {
            venue = Venue.fromJson(venueJson);
        }

        // With no venue at all, the last state stored under "venue_fragment" is used and the
        // screen is treated as restored, with fromBg set and the last bar highlighted. With
        // neither, the screen navigates up and returns early, leaving the other views unbound.
        if (venue == null) {
            JSONObject lastState = getLastJson("venue_fragment");

            if (lastState == null) {
                navigation().navigateUp();

                return view;
            }

            venue = new Venue(lastState);

            fromBg = true;

            highlightLastBar();
        } else {
            // Saves this venue under the same key the fallback above reads.
            FD.prefs().set("venue_fragment", venue.getJsonString());
        }

        Log.i("Venue", "onCreate satet is null?" + (savedInstanceState == null));

        main = view.findViewById(R.id.main);
        recycler = view.findViewById(R.id.recycler);
        checkinButton = view.findViewById(R.id.checkinButton);
        venueImage = view.findViewById(R.id.venueImage);

        RecyclerViewHeader header = view.findViewById(R.id.header);

        // Later view creations for the same instance, such as after navigating back to this
        // screen, skip the loader while the venue is fetched again.
        if (initLoad) {
            LoaderView.prepare(main(), main).render();

            initLoad = false;
        }

        // Fetched again on every view creation so the offers and checked-in users are current.
        JalsatraAPI.venue(venue.getId(), venueResponse);

        recycler.setLayoutManager(new LinearLayoutManager(main()));
        recycler.setAdapter(adapter);

        // Attaching the header to the recycler makes it scroll together with the list.
        header.attachTo(recycler);

        new Toolbar(main(), view)
                .title(venue.getName())
                .back();

        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        // The map child exists only if the layout provides it; otherwise the static venue image is
        // shown instead.
        if (map != null) {
            map.getMapAsync(this);
        } else {
            loadVenueImage();
        }

        renderButton();

        FD.view().click(checkinButton, checkinClick);

        return view;
    }

    private void loadVenueImage() {
        venueImage.setVisibility(View.VISIBLE);

        ImageLoader.getInstance().displayImage(venue.getImage(), venueImage);
    }

    @Override
    public void onDestroyView() {
        // Removes the child map fragment as the view goes away; commitAllowingStateLoss lets this
        // commit run even after instance state has been saved, where commit() would throw.
        SupportMapFragment map = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        if (map != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(map).commitAllowingStateLoss();
        }

        super.onDestroyView();
    }

    private UsersAdapter.OnUserListener usersListener = new UsersAdapter.OnUserListener() {
        @Override
        public void onUserClick(User user) {
            navigation().navigateTo(R.id.venueShowUser, BundleKt.bundleOf(new Pair<>("user", user.encode())));
        }
    };

    private View.OnClickListener checkinClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap checks in unless this venue is already the current one, in which case it
            // checks out; renderButton uses the same comparison to pick the label.
            if (DB.currentVenue == null || venue.getId() != DB.currentVenue.getId()) {
                JalsatraAPI.checkin(venue.getId(), checkinResponse);
            } else {
                JalsatraAPI.checkout(venue.getId(), checkoutResponse);
            }
        }
    };

    private void renderButton() {
        // The text is reset first because renderButton also runs after a checkout, when the label
        // must change back from checkout to checkin.
        checkinButton.setText(R.string.checkin);

        if (DB.currentVenue != null && venue.getId() == DB.currentVenue.getId()) {
            checkinButton.setText(R.string.checkout);
        } else if (!venue.canCheckIn()) {
            checkinButton.setEnabled(false);
            checkinButton.setAlpha(0.5f);
        }
    }

    private final ResponseHandler checkinResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject data) {
            // Sets the shared current venue that renderButton and checkinClick compare against,
            // then moves to the playlist navigation graph.
            DB.currentVenue = venue;

            navigation().changeGraph(R.id.nav_graph_playlist);
        }

        @Override
        public void onFailure(JSONObject data) {
            // optString returns an empty string when there is no message, which falls through to
            // the generic server-problem panel.
            String message = data.optString("message");

            LoaderView.remove();

            // A ban shows an alert and no info panel.
            if ("user_banned".equals(message)) {
                new TextAlert(main()).render(R.string.checkin, R.string.check_in_ban);

                return;
            }

            InfoView.prepare(main(), main, main().getString(R.string.server_problem)).icon(R.drawable.ic_plug).render();
        }
    };

    private final ResponseHandler checkoutResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject data) {
            // Clearing the current venue first makes the renderButton call below show check-in
            // again; the venue is then fetched again behind a half-transparent loader so the
            // checked-in list is refreshed.
            DB.currentVenue = null;

            LoaderView.prepare(main(), main).alpha(0.5f).render();

            JalsatraAPI.venue(venue.getId(), venueResponse);

            renderButton();
        }

        @Override
        public void onFailure(JSONObject data) {
            LoaderView.remove();

            InfoView.prepare(main(), main, main().getString(R.string.server_problem)).icon(R.drawable.ic_plug).render();
        }
    };

    @Override
    public void onMapReady(GoogleMap map) {
        BitmapDrawable markerSrc = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_marker);
        // Scales the marker drawable's bitmap to 50x70 pixels without filtering.
        Bitmap marker = Bitmap.createScaledBitmap(markerSrc.getBitmap(), 50, 70, false);

        Paint paint = new Paint();

        // Tint the marker with the accent color
        paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(main(), R.color.colorAccent), PorterDuff.Mode.SRC_IN));

        Canvas canvas = new Canvas(marker);

        // Drawing the bitmap onto its own canvas through the SRC_IN filter gives every
        // non-transparent pixel the accent colour while keeping the shape's alpha.
        canvas.drawBitmap(marker, 0, 0, paint);

        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(main(), R.raw.map_style));

        // Centres the camera on the venue at zoom level 14, and the marker is placed at the same
        // point.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(venue.getPosition(), 14));

        map.addMarker(new MarkerOptions().position(venue.getPosition())
                .icon(BitmapDescriptorFactory.fromBitmap(marker)));
    }

    private ResponseHandler venueResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject data) {
            if (getActivity() == null) {
                return;
            }

            offers = Offer.initAll(data.optJSONArray("offers"));
            checkedIn = User.initAll(data.optJSONArray("users"));

            // The rows mix HeaderString, String and model objects, so a raw List holds them.
            List rows = new ArrayList();

            rows.add(new HeaderString(getString(R.string.specials)));

            // Each section falls back to a single placeholder string row when it is empty.
            if (offers.size() == 0) {
                rows.add(main().getString(R.string.no_specials));
            } else {
                rows.addAll(offers);
            }

            rows.add(new HeaderString(main().getString(R.string.checked_users)));

            if (checkedIn.size() == 0) {
                rows.add(main().getString(R.string.no_checked_users));
            } else {
                // Offers are added as one row each, but the users go in as a single row that holds
                // the whole list. For example, 2 offers and 3 users give 5 rows: header, offer,
                // offer, header, then the list of 3 users.
                rows.add(checkedIn);
            }

            adapter.setData(rows);
            adapter.notifyDataSetChanged();

            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject data) {
            LoaderView.remove();

            InfoView.prepare(main(), main, main().getString(R.string.server_problem)).icon(R.drawable.ic_plug).render();
        }
    };
}
