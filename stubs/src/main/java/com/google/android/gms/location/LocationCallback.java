// Stand-in for Google Play services' location callback (Play services can't run here).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
