/*
 * Tests whether two map coordinates lie closer than a given distance, in meters, using
 * Location.distanceBetween.
 */
package com.jalsatra.helpers;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class PositionHelper {

    public static boolean arePositionsNear(LatLng lastLocation, LatLng pos, float distance) {
        float[] results = new float[1];
        Location.distanceBetween(lastLocation.latitude, lastLocation.longitude, pos.latitude, pos.longitude, results);
        // Strictly less-than, so points exactly distance apart are not near.
        return results[0] < distance;
    }

}
