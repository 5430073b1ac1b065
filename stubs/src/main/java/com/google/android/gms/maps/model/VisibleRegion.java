// Stand-in for the Google Maps visible region (the Maps renderer can't run here): the top-left
// (far left) and bottom-right (near right) corners of the map view.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLng farLeft;
    public final LatLng nearRight;

    public VisibleRegion(LatLng farLeft, LatLng nearRight) {
        this.farLeft = farLeft;
        this.nearRight = nearRight;
    }
}
