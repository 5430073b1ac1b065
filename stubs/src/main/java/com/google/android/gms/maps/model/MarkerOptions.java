// Stand-in for the Google Maps marker options (the Maps renderer can't run here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng position;
    private BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** For the stand-in map. */
    public LatLng getPosition() {
        return position;
    }

    /** For the stand-in map. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
