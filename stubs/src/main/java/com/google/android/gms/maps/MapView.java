// Part of the Google Maps stand-in (the Maps renderer can't run here): the plain map view. It
// paints the background (the style's, if it sets one) and the tile grid, and holds the markers'
// views.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

final class MapView extends FrameLayout {
    private GoogleMap map;

    MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    void attach(GoogleMap map) {
        this.map = map;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) map.onSizeChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map != null) map.drawGrid(canvas);
    }
}
