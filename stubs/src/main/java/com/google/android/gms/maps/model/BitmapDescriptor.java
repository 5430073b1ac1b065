// Stand-in for the Google Maps marker image (the Maps renderer can't run here): a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** For the stand-in map. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
