/*
 * Shows an information overlay inside a given RelativeLayout: a title, plus optional subtext,
 * icon, loader, button and background alpha. Options are set through chained setters on an
 * instance, and render posts the build to the main thread. The build first removes every overlay
 * already recorded for the same container. It then inflates a full-size overlay, fills in only the
 * parts that were set, and records the pair in the static infos list. cleanUp removes every
 * recorded overlay, and removeFrom removes those of a single container; each posts the actual view
 * removal to the main thread.
 */
package com.jalsatra.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.github.ybq.android.spinkit.SpinKitView;
import com.jalsatra.Config;
import com.jalsatra.R;

import java.util.ArrayList;
import java.util.List;

/** @noinspection ALL */
public class InfoView {
    private static final String TAG = "InfoView";
    /**
     * This list is shared by all instances; each entry pairs a container with an overlay that was
     * added to it.
     */
    private static final List<InfoPair> infos = new ArrayList<>();
    private String text;
    private final Context context;
    private final RelativeLayout mainView;
    private float bgAlpha = 1.0f;
    /**
     * The top margin in the units Config.getDimen takes; 0 means no margin.
     */
    private int margin = 0;
    /**
     * A value of 0 means no icon is shown.
     */
    private int iconRes;
    private String subtext;
    private boolean isLoading;
    private String buttonText;
    private View.OnClickListener clickButton;

    public InfoView(Context c, RelativeLayout mainView, String text) {
        this.context = c;
        this.mainView = mainView;
        this.text = text;
    }

    public static InfoView prepare(Activity c, RelativeLayout mainView, String text) {
        return new InfoView(c, mainView, text);
    }

    public InfoView top(int top) {
        this.margin = top;

        return this;
    }

    /**
     * The button appears only when both the text and the listener are non-null.
     */
    public InfoView button(String text, View.OnClickListener click) {
        this.buttonText = text;
        this.clickButton = click;

        return this;
    }

    public InfoView icon(int resource) {
        this.iconRes = resource;

        return this;
    }


    public InfoView subtext(String subtext) {
        this.subtext = subtext;

        return this;
    }

    public InfoView loading(boolean loading) {
        this.isLoading = loading;

        return this;
    }

    public InfoView alpha(float alpha) {
        this.bgAlpha = alpha;

        return this;
    }

    /**
     * Because the build is posted, render can be called off the main thread, and the overlay
     * appears after the main thread's current work.
     */
    public void render() {
        (new Handler(Looper.getMainLooper())).post(this::renderOnMainThread);
    }

    private void renderOnMainThread() {
        // This call is static even though it goes through the instance. It removes every overlay
        // recorded for this container, so rendering again replaces the overlay instead of stacking
        // a new one on top.
        this.removeFrom(this.mainView);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with a null root, so the params set below decide its size.
        RelativeLayout info = (RelativeLayout) inflater.inflate(R.layout.info, null);
        TextView title = info.findViewById(R.id.title);
        TextView subtitleView = info.findViewById(R.id.subtitle);
        ImageView icon = info.findViewById(R.id.icon);
        SpinKitView loader = info.findViewById(R.id.loader);
        Button button = info.findViewById(R.id.button);
        View background = info.findViewById(R.id.background);

        background.setAlpha(this.bgAlpha);
        title.setText(this.text);

        // Each optional part is made visible only when its value was set; otherwise it keeps the
        // visibility it has in the layout.
        if (this.buttonText != null && this.clickButton != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(this.buttonText);
            button.setOnClickListener(this.clickButton);
        }

        if (this.iconRes != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(ContextCompat.getDrawable(this.context, this.iconRes));
        }

        // A null or empty subtext leaves the subtitle as it is.
        if (this.subtext != null && this.subtext.isEmpty() == false) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(this.subtext);
        }

        if (this.isLoading) {
            loader.setVisibility(View.VISIBLE);
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (this.margin != 0) {
            // For example, top(56) passes 56 to Config.getDimen and truncates the result to whole
            // pixels.
            params.topMargin = (int) Config.getDimen(this.margin);
        }

        info.setLayoutParams(params);
        InfoPair infoPair = new InfoPair(this.mainView, info);
        this.infos.add(infoPair);
        this.mainView.addView(info);
    }

    public static void cleanUp() {
        for (InfoPair infoPair : infos) {
            infoPair.remove();
        }

        // The list is cleared at once, while the views themselves are removed later on the main
        // thread.
        infos.clear();
    }

    /**
     * Pairs are matched by reference to the container. Matching pairs have their removal posted
     * and are dropped; the list is rebuilt from the pairs that belong to other containers.
     */
    public static void removeFrom(RelativeLayout content) {
        List<InfoPair> others = new ArrayList<>();

        for (InfoPair infoPair : infos) {
            if (infoPair.content == content) {
                infoPair.remove();
            } else {
                others.add(infoPair);
            }
        }

        infos.clear();
        infos.addAll(others);
    }

    //region InfoPair
    static class InfoPair {
        RelativeLayout content;
        RelativeLayout view;

        public InfoPair(RelativeLayout content, RelativeLayout view) {
            this.content = content;
            this.view = view;
        }

        public void remove() {
            (new Handler(Looper.getMainLooper())).post(() -> {
                // A null container or view is logged and skipped instead of throwing.
                if (this.content == null || this.view == null) {
                    Log.e(TAG, "remove: content or view is null");
                    return;
                }

                this.content.removeView(this.view);
            });
        }
    }
    //endregion
}
