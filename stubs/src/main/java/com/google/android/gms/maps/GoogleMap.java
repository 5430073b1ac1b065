// Stand-in for the Google Maps map (the Maps renderer can't run here): a camera (target, zoom)
// over a plain map view, the projection and visible region computed from them and the view's size,
// markers shown as small tappable views, and the listeners the app sets. Every camera move, and
// the view getting its size, ends in one camera-idle call on the main thread. A tapped marker goes
// to the marker click listener; unless it returns true, the camera centres on the marker. Each
// marker's view carries its Marker as the view tag.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap implements Marker.Owner {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final int BACKGROUND = Color.rgb(0xE8, 0xE6, 0xE1);
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Marker, ImageView> markers = new LinkedHashMap<>();
    private final Paint gridPaint = new Paint();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private boolean idlePending;

    GoogleMap(MapView view) {
        this.view = view;
        view.setBackgroundColor(BACKGROUND);
        gridPaint.setColor(Color.rgb(0xCF, 0xCC, 0xC4));
        gridPaint.setStrokeWidth(1);
        view.attach(this);
    }

    /** Uses the style's plain geometry colour, if any, as the background; false when the style is not JSON. */
    public boolean setMapStyle(MapStyleOptions style) {
        int background = BACKGROUND;
        try {
            JSONArray rules = new JSONArray(style == null ? "[]" : style.getJson());
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (rule.has("featureType") || !rule.optString("elementType", "geometry").equals("geometry")) continue;
                JSONArray stylers = rule.optJSONArray("stylers");
                for (int j = 0; stylers != null && j < stylers.length(); j++) {
                    String color = stylers.getJSONObject(j).optString("color", null);
                    if (color != null) background = Color.parseColor(color);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            return false;
        }
        view.setBackgroundColor(background);
        return true;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
        placeMarkers();
        view.invalidate();
        cameraIdle();
    }

    /** The stand-in does not animate: the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) throw new IllegalArgumentException("A marker needs a position");
        final Marker marker = new Marker(options, this);
        ImageView icon = new ImageView(view.getContext());
        icon.setImageBitmap(options.getIcon() != null ? options.getIcon().getBitmap() : defaultIcon());
        icon.setTag(marker);
        icon.setOnClickListener(v -> markerTapped(marker));
        view.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        markers.put(marker, icon);
        place(marker, icon, getProjection());
        return marker;
    }

    @Override
    public void onMarkerChanged(Marker marker, boolean removed) {
        ImageView icon = removed ? markers.remove(marker) : markers.get(marker);
        if (icon == null) return;
        if (removed) {
            view.removeView(icon);
        } else {
            place(marker, icon, getProjection());
        }
    }

    private void markerTapped(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        animateCamera(new CameraUpdate(marker.getPosition(), zoom));
    }

    void onSizeChanged() {
        placeMarkers();
        if (view.getWidth() > 0 && view.getHeight() > 0) cameraIdle();
    }

    /** One idle call for any number of moves before the main thread gets to it, once the view has a size. */
    private void cameraIdle() {
        if (idlePending) return;
        idlePending = true;
        main.post(() -> {
            idlePending = false;
            if (view.getWidth() == 0 || view.getHeight() == 0) return;
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    private void placeMarkers() {
        Projection projection = getProjection();
        for (Map.Entry<Marker, ImageView> entry : markers.entrySet()) {
            place(entry.getKey(), entry.getValue(), projection);
        }
    }

    /** The icon's bottom centre stands on the marker's position. */
    private static void place(Marker marker, ImageView icon, Projection projection) {
        PointF point = projection.toScreen(marker.getPosition());
        Drawable drawable = icon.getDrawable();
        icon.setTranslationX(point.x - (drawable == null ? 0 : drawable.getIntrinsicWidth() / 2f));
        icon.setTranslationY(point.y - (drawable == null ? 0 : drawable.getIntrinsicHeight()));
    }

    private Bitmap defaultIcon() {
        int size = Math.round(16 * view.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return bitmap;
    }

    void drawGrid(Canvas canvas) {
        Projection projection = getProjection();
        double tile = 256 * view.getResources().getDisplayMetrics().density;
        double left = projection.width / 2.0 - projection.centerX;
        double top = projection.height / 2.0 - projection.centerY;
        for (double x = ((left % tile) + tile) % tile; x < projection.width; x += tile) {
            canvas.drawLine((float) x, 0, (float) x, projection.height, gridPaint);
        }
        for (double y = ((top % tile) + tile) % tile; y < projection.height; y += tile) {
            canvas.drawLine(0, (float) y, projection.width, (float) y, gridPaint);
        }
    }
}
