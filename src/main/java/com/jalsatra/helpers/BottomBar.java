/*
 * Tints the tapped view in a bottom bar with the accent color and clears the tint on all of its
 * siblings. A tap goes through the shared click listener. The listener retints the views, passes
 * the view id to the BottomBarListener, records the id as current and stores it under the
 * "last_bottom_bar" preference; init runs the same path for a starting view. Badge updates are
 * posted to the main thread, so badge can be called from any thread.
 */
package com.jalsatra.helpers;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovio.framework.FD;
import com.jalsatra.R;

import java.lang.ref.WeakReference;

public class BottomBar {
    /**
     * A WeakReference keeps the bar from holding the activity alive; get() returns null once the
     * activity has been collected.
     */
    private WeakReference<Activity> activity;
    private LinearLayout bar;
    private TextView unreadCount;
    private int current;
    private BottomBarListener barListener;

    public BottomBar(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * A child is either an ImageView, tinted directly, or a RelativeLayout whose first child is
     * cast to ImageView and tinted.
     */
    private void setColor(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(FD.color(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
        if (view instanceof RelativeLayout) {
            ((ImageView) ((RelativeLayout) view).getChildAt(0)).setColorFilter(FD.color(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void clearColor(View view) {
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(null);
        }
        if (view instanceof RelativeLayout) {
            ((ImageView) ((RelativeLayout) view).getChildAt(0)).setColorFilter(null);
        }
    }

    public void badge(int count) {
        (new Handler(Looper.getMainLooper())).post(() -> {
            // A count of zero hides the badge, and any other count shows it as text.
            this.unreadCount.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            this.unreadCount.setText(String.valueOf(count));
        });
    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                clearColor(bar.getChildAt(i));
            }
            setColor(v);
            barListener.onBar(v.getId());
            // current is updated only after onBar returns, so during that callback isCurrent still
            // reports the previous view.
            current = v.getId();
            FD.prefs().set("last_bottom_bar", String.valueOf(current));
        }
    };

    public void show() {
        this.bar.setVisibility(View.VISIBLE);
    }

    public void init(int initialView) {
        click.onClick(activity.get().findViewById(initialView));
    }

    /**
     * Unlike a tap, highlight leaves current unchanged and does not call the listener.
     */
    public void highlight(int id) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            clearColor(bar.getChildAt(i));
        }
        setColor(activity.get().findViewById(id));
        FD.prefs().set("last_bottom_bar", String.valueOf(id));
    }

    public boolean isCurrent(int id) {
        return current == id;
    }

    public int getCurrent() {
        return current;
    }

    //region BottomBarListener
    public interface BottomBarListener {
        void onBar(int id);
    }


    //endregion
}
