// Stand-in for the Google Maps marker (the Maps renderer can't run here): position, icon and tag;
// the stand-in map shows it as a small tappable view and is told when it moves or goes.
package com.google.android.gms.maps.model;

public final class Marker {

    /** The stand-in map that shows the marker. */
    public interface Owner {
        void onMarkerChanged(Marker marker, boolean removed);
    }

    private final Owner owner;
    private final BitmapDescriptor icon;
    private LatLng position;
    private Object tag;

    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.icon = options.getIcon();
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.onMarkerChanged(this, false);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        owner.onMarkerChanged(this, true);
    }

    /** For the stand-in map. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
