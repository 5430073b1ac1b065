// Replacement for the push-down click animation library (com.thekhaeng.pushdownanim), written from
// the app's calls: views shrink a little while pressed and come back on release; clicks go on as
// usual.
package com.thekhaeng.pushdownanim;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

public class PushDownAnim {
    private static final float PRESSED_SCALE = 0.97f;
    private static final long DURATION_MS = 50;

    private final View[] views;

    private PushDownAnim(View[] views) {
        this.views = views;
    }

    @SuppressLint("ClickableViewAccessibility")
    public static PushDownAnim setPushDownAnimTo(View... views) {
        View.OnTouchListener touch = (view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    scale(view, PRESSED_SCALE);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    scale(view, 1f);
                    break;
            }
            // Not consumed, so the view still performs its click.
            return false;
        };
        for (View view : views) {
            if (view != null) view.setOnTouchListener(touch);
        }
        return new PushDownAnim(views);
    }

    public PushDownAnim setOnClickListener(View.OnClickListener listener) {
        for (View view : views) {
            if (view != null) view.setOnClickListener(listener);
        }
        return this;
    }

    private static void scale(View view, float scale) {
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_MS).start();
    }
}
