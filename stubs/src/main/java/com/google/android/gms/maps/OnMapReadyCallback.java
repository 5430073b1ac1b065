// Stand-in for the Google Maps ready callback (the Maps renderer can't run here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
