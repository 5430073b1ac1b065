// Stand-in for Google Play services' fused location client (Play services can't run here): it
// hands on to the device's android.location.LocationManager. The last location is the newest
// last known fix of the enabled providers; updates come from the GPS provider for high accuracy,
// else from the network provider, on the given looper (the caller's when null). Results come
// through served com.google.android.gms.tasks Tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class FusedLocationProviderClient {
    /** One LocationManager listener per callback, so asking again replaces the earlier request. */
    private static final Map<LocationCallback, LocationListener> LISTENERS = new WeakHashMap<>();

    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return Tasks.forResult(newest);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        try {
            synchronized (LISTENERS) {
                LocationListener earlier = LISTENERS.put(callback, listener);
                if (earlier != null) manager.removeUpdates(earlier);
            }
            manager.requestLocationUpdates(provider, request.interval, 0f, listener,
                    looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()));
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        synchronized (LISTENERS) {
            LocationListener listener = LISTENERS.remove(callback);
            if (listener != null) manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
