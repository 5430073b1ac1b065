// Stand-in for the Google Maps projection (the Maps renderer can't run here): Web Mercator for the
// camera's target and zoom over the map view's size. The world is 256 dp wide at zoom 0 and
// doubles with each zoom level; the target is at the view's centre.
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    final double worldSize;
    final double centerX;
    final double centerY;
    final int width;
    final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256 * density * Math.pow(2, zoom);
        this.centerX = worldX(target);
        this.centerY = worldY(target);
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreen(0, 0), fromScreen(width, height));
    }

    PointF toScreen(LatLng position) {
        return new PointF((float) (worldX(position) - centerX + width / 2.0), (float) (worldY(position) - centerY + height / 2.0));
    }

    LatLng fromScreen(double x, double y) {
        double worldX = centerX + x - width / 2.0;
        double worldY = centerY + y - height / 2.0;
        double longitude = worldX / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(LatLng position) {
        return (position.longitude + 180) / 360 * worldSize;
    }

    private double worldY(LatLng position) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(position.latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
