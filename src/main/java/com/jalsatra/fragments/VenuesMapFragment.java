/*
 * Shows venues as markers on a Google map, and also the device position. The child
 * SupportMapFragment delivers the map asynchronously, and map stays null until onMapReady sets the
 * style, the listeners and the position marker. Each time the camera comes to rest, the visible
 * region is sent to the API, and a successful reply replaces the venue markers. Tapping a venue
 * marker fills the venueDetails panel with a venue row, and tapping that row opens the venue
 * screen. Location events move the position marker and can re-centre the camera.
 */
package com.jalsatra.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.os.BundleKt;

import com.ralvovio.framework.FD;
import com.ralvovio.framework.events.Event;
import com.ralvovio.framework.events.EventListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.adapters.VenuesAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.PositionHelper;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.models.Venue;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

public class VenuesMapFragment extends MainFragment implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    private RelativeLayout main;

    private ImageLoader imageLoader;

    private GoogleMap map;

    private LinearLayout venueDetails;

    /**
     * Replaced in full by each successful area response, then rendered by renderMarkers.
     */
    private List<Venue> venues;

    /**
     * Venue markers added by renderMarkers. clearMarkers removes each of them from the map.
     */
    private List<Marker> markers = new ArrayList<>();

    private View line;

    /**
     * The device position marker. It is created once by renderSelfMarker and then only moved. It
     * carries no tag, which is how the marker click listener tells it apart from venue markers.
     */
    private Marker currentMarker;

    private final EventListener<Location> locationEventListener = new EventListener<Location>() {
        @Override
        public void onEvent(Location... args) {
            // Events arriving before onMapReady are dropped, because map is still null.
            if (args.length == 0 || map == null) {
                return;
            }
            Location location = args[0];
            LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
            if (currentMarker != null) {
                currentMarker.setPosition(position);
            }
            // Animates to the new position at zoom 15 only when PositionHelper judges it near the
            // current camera centre, with 200 as the threshold.
            if (PositionHelper.arePositionsNear(position, map.getCameraPosition().target, 200)) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
            }
        }
    };

    private final View.OnClickListener onListClick = v -> navigation().navigateUp();

    private ResponseHandler venuesResponse = new ResponseHandler(){

        @Override
        public void onSuccess(JSONObject json) {
            // Only venues is replaced here. The markers are redrawn right after.
            venues = Venue.initAll(json.optJSONArray("data"));
            renderMarkers();
        }

        @Override
        public void onFailure(JSONObject json) {
            // Existing markers stay on the map, and the failure placeholder is drawn over it.
            InfoView.prepare(main(), main, main().getString(R.string.venues_problem)).icon(R.drawable.ic_map).render();
        }

    };

    /**
     * Builds a fresh detail row for each tap. It returns false so the map's default marker
     * handling still runs after the panel is updated.
     */
    GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            venueDetails.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) main().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.venue_item, null);
            VenuesAdapter.ViewHolder venueHolder = new VenuesAdapter.ViewHolder(view);
            // The venue was attached with setTag in renderMarkers. A marker without a tag, such as
            // the position marker, hides the panel and its divider line.
            Venue venue = (Venue) marker.getTag();
            if (venue == null) {
                venueDetails.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
                return false;
            }
            venueHolder.bind(venue);
            // The tag lets onVenueClick read the venue back from the tapped row.
            venueHolder.view.setTag(venue);
            FD.view().click(venueHolder.view, onVenueClick);
            venueDetails.addView(venueHolder.view);
            venueDetails.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            return false;
        }
    };

    View.OnClickListener onVenueClick = v -> {
        Venue venue = (Venue) v.getTag();
        // The venue travels to the venue screen as its JSON under the key "venue".
        navigation().navigateTo(R.id.openVenue, BundleKt.bundleOf(new Pair<>("venue", venue.json())));
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.venues_map_fragment, container, false);
        main = v.findViewById(R.id.main);
        venueDetails = v.findViewById(R.id.venueDetails);
        line = v.findViewById(R.id.line);
        imageLoader = ImageLoader.getInstance();
        (new Toolbar(main(), v)).title(R.string.chose_venue).list(onListClick);
        if (!fromApp) {
            fromBg = true;
            highlightLastBar();
        }
        // The map lives in a child fragment from the layout. If it is missing, a placeholder is
        // shown and map stays null, so no listener, marker or area request is set up.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        } else {
            InfoView.prepare(main(), main, getString(R.string.no_map)).icon(R.drawable.ic_map).render();
        }
        // Pairs with the unsubscribe in onDestroyView.
        Event.subscribe("location", locationEventListener);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Event.unsubscribe("location", locationEventListener);
    }

    /**
     * Receives the last-known location, which can be null when none is available. It caches a
     * non-null location in DB.currentLocation and places the position marker there.
     */
    private void locationFound(Location location) {
        if (location == null) {
            return;
        }
        DB.currentLocation = location;
        renderSelfMarker(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // setMapStyle returns false when the style cannot be applied. The result is only logged,
        // and the map still works without the style.
        boolean success = googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(main(), R.raw.map_style));
        Log.i("map style",""+success);
        map = googleMap;
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(markerClickListener);
        // The last-location lookup is asynchronous. The cached DB.currentLocation below is drawn
        // at once, and a later success moves the same marker and camera to the fresh position.
        LocationServices.getFusedLocationProviderClient(requireContext()).getLastLocation().addOnSuccessListener(location -> locationFound(location));
        if (DB.currentLocation != null) {
            renderSelfMarker(new LatLng(DB.currentLocation.getLatitude(), DB.currentLocation.getLongitude()));
        }
    }

    /**
     * Adds the marker on the first call and moves it on every call after. moveCamera jumps at zoom
     * 15 without animation, and once the camera settles onCameraIdle fires a region request.
     */
    private void renderSelfMarker(LatLng position) {
        if (position == null) {
            return;
        }
        if (currentMarker == null) {
            currentMarker = map.addMarker(new MarkerOptions().icon(bitmapDescriptorFromVector(main(), R.drawable.position_dot)).position(position));
        }
        currentMarker.setPosition(position);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
    }

    @Override
    public void onCameraIdle() {
        // Runs after every camera stop, including programmatic moves, so each pan or zoom fetches
        // venues for the visible region.
        JalsatraAPI.venuesByArea(map.getProjection().getVisibleRegion(), venuesResponse);
    }

    /**
     * Checks isAdded before each venue because getResources needs an attached fragment, and stops
     * partway if the fragment has been detached.
     */
    private void renderMarkers() {
        clearMarkers();
        for (Venue venue : venues) {
            if (!isAdded()) {
                return;
            }
            Bitmap markerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_marker)).getBitmap();
            // The marker bitmap is scaled to 50 by 70 pixels for each venue without filtering.
            markerBitmap = Bitmap.createScaledBitmap(markerBitmap, 50, 70, false);
            Marker marker = map.addMarker(new MarkerOptions()
                    .position(venue.getPosition())
                    .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
            marker.setTag(venue);
            markers.add(marker);
        }
    }

    private void clearMarkers() {
        for (Marker marker: markers) {
            marker.remove();
        }
    }

    /**
     * Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap, because a map marker icon
     * must be given as a bitmap descriptor.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

}
