/*
 * Shows one full-width loading overlay, with optional text, icon and background alpha, over a
 * RelativeLayout; prepare(Activity) uses the activity's overContent view. At most one loader is
 * tracked, in the static loader field. render removes that loader and then posts the build to the
 * main thread. The static renders counter is raised by every remove, so a posted build runs only
 * if no remove or render has happened since it was queued. remove clears the reference at once and
 * posts the view removal.
 */
package com.jalsatra.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.jalsatra.R;

/** @noinspection ALL */
public class LoaderView {
    /**
     * This field is static, so it tracks the latest loader shown by any instance, in any
     * container.
     */
    private static LoaderPair loader;
    /** Counts renders and removals, so a posted render that either has overtaken is dropped. */
    private static int renders;
    /**
     * A string resource id, where 0 means unset; when both are set, it takes precedence over text.
     */
    private int textRes;
    private String text;
    private Context context;
    private final RelativeLayout mainView;
    private float bgAlpha = 1.0f;
    private int iconRes;

    public LoaderView(Context c, RelativeLayout mainView) {
        this.context = c;
        this.mainView = mainView;
    }

    public static LoaderView prepare(Activity activity) {
        return new LoaderView(activity, (RelativeLayout) activity.findViewById(R.id.overContent));
    }

    public static LoaderView prepare(Context context, RelativeLayout mainView) {
        return new LoaderView(context, mainView);
    }

    public LoaderView text(int text) {
        this.textRes = text;

        return this;
    }

    public LoaderView text(String text) {
        this.text = text;

        return this;
    }

    public LoaderView alpha(float alpha) {
        this.bgAlpha = alpha;

        return this;
    }

    public LoaderView icon(int resource) {
        this.iconRes = resource;

        return this;
    }

    public void render() {
        // The old loader's removal is posted before the new render, so the removal runs first on
        // the main thread. A remove() or render() before this render runs cancels it.
        this.remove();
        // The snapshot is taken after this.remove() has raised the counter. For example, if
        // renders was 4, remove makes it 5 and the snapshot is 5; a later remove before the post
        // runs makes it 6, and the build is skipped.
        final int render = renders;
        (new Handler(Looper.getMainLooper())).post(() -> {
            if (render == renders) renderOnThread();
        });
    }

    private void renderOnThread() {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout loaderLayout = (RelativeLayout) inflater.inflate(R.layout.loader, null);
        TextView title = loaderLayout.findViewById(R.id.title);
        ImageView icon = loaderLayout.findViewById(R.id.icon);
        View background = loaderLayout.findViewById(R.id.background);

        background.setAlpha(this.bgAlpha);

        // The title is shown when either form of text was set.
        if (this.textRes != 0 || this.text != null) {
            title.setVisibility(View.VISIBLE);
        }

        if (this.textRes != 0) {
            title.setText(this.textRes);
        } else if (this.text != null) {
            title.setText(this.text);
        }

        if (this.iconRes != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(this.context, this.iconRes));
        }

        // The height is the container's current height in pixels, read on the main thread; a
        // container that has not yet been laid out reports 0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.mainView.getHeight());
        loaderLayout.setLayoutParams(params);
        // The loader is recorded before its view is added, so a later remove() finds it.
        loader = new LoaderPair(this.context, this.mainView, loaderLayout);
        this.mainView.addView(loaderLayout);
    }

    /**
     * The reference is always cleared, though the view itself is removed later on the main thread.
     * A render still waiting to run is dropped.
     */
    public static void remove() {
        renders++;
        if (loader != null) {
            loader.remove();
        }

        loader = null;
    }

    //region LoaderPair
    static class LoaderPair {
        Context context;
        RelativeLayout content;
        RelativeLayout view;

        public LoaderPair(Context context, RelativeLayout content, RelativeLayout view) {
            this.context = context;
            this.content = content;
            this.view = view;
        }

        public void remove() {
            // Without a context, nothing is removed.
            if (this.context == null) {
                return;
            }

            (new Handler(Looper.getMainLooper())).post(() -> content.removeView(view));
        }
    }
    //endregion
}
