/*
 * Shows a pending song action as a card at the bottom of a RelativeLayout: the label, song name,
 * artist and photo, a progress bar that shrinks over three seconds, and an undo button. The action
 * is add to queue, play it now or dedicate. Only one card is tracked at a time, in the static
 * delayAction. Rendering removes any earlier card first, and both undo and remove clear the
 * tracked card. isCanceled reports true whenever no card is tracked. Views are added and removed
 * on the stored activity's UI thread.
 */
package com.jalsatra.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovio.framework.FD;
import com.jalsatra.Config;
import com.jalsatra.Jalsatra;
import com.jalsatra.R;
import com.jalsatra.helpers.alerts.PickSongAlert;
import com.jalsatra.models.Song;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DelayAction {

    private Activity activity;
    private final Song song;
    private RelativeLayout parent;
    private final int actionId;
    /**
     * This field is static, so it is shared by all instances, and the most recently rendered card
     * replaces it.
     */
    private static InfoPair delayAction;

    public DelayAction(Activity activity, RelativeLayout parent, int actionId, Song song) {
        this.activity = activity;
        this.parent = parent;
        this.actionId = actionId;
        this.song = song;
    }

    public static DelayAction prepare(Activity activity, RelativeLayout parent, int actionId, Song song) {
        return new DelayAction(activity, parent, actionId, song);
    }

    public void render() {
        // Removing here, as well as inside renderOnThread, drops the old card at once rather than
        // waiting for the posted render to run.
        remove();

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderOnThread();
            }
        });
    }

    private void renderOnThread() {
        remove();
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with a null root, so its layout params are set explicitly below.
        View view = inflater.inflate(R.layout.song_delay_action, null);

        View progress = view.findViewById(R.id.progress);
        ImageView photo = view.findViewById(R.id.photo);
        TextView typeTextView = view.findViewById(R.id.type);
        TextView songName = view.findViewById(R.id.songName);
        TextView artistName = view.findViewById(R.id.artistName);
        View undo = view.findViewById(R.id.undo);
        ImageView undoImage = view.findViewById(R.id.undoImage);

        undoImage.setColorFilter(activity.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Each margin is 20 passed through Config.getDimen and truncated to whole pixels.
        params.bottomMargin = (int) Config.getDimen(20);
        params.rightMargin = (int) Config.getDimen(20);
        params.leftMargin = (int) Config.getDimen(20);
        view.setLayoutParams(params);
        // Through this, the static field is written, and the card is tracked before it is added to
        // parent.
        this.delayAction = new InfoPair(activity, parent, view);

        ImageLoader imageLoader = ImageLoader.getInstance();
        typeTextView.setText(this.getTypeName());
        songName.setText(song.getName());
        artistName.setText(song.getArtistName());
        imageLoader.displayImage(song.getPhoto(), photo, Jalsatra.imageDisplayOptionsSong);
        // With the pivot at x = 0, the bar shrinks toward its left edge as scaleX animates to 0
        // over 3000 ms.
        progress.setPivotX(0);
        progress.animate().scaleX(0).setDuration(3000).start();

        FD.view().click(undo, undoClick);
        parent.addView(view);
    }

    public static boolean isCanceled() {
        return delayAction == null;
    }

    /**
     * Maps actionId to a label string resource; an id that matches none of the three gives
     * R.string.empty.
     */
    private int getTypeName() {
        if (this.actionId == R.id.add_to_queue) {
            return R.string.add_to_queue;
        }

        if (this.actionId == R.id.play_it_now) {
            return R.string.play_it_now;
        }

        // DEDICATE is a PickSongAlert constant rather than a view id, but it is compared in the
        // same way.
        if (this.actionId == PickSongAlert.DEDICATE) {
            return R.string.dedicate_song;
        }

        return R.string.empty;
    }

    //region InfoPair
    class InfoPair {
        Activity activity;
        RelativeLayout content;
        View view;

        public InfoPair(Activity activity, RelativeLayout content, View view) {
            this.activity = activity;
            this.content = content;
            this.view = view;
        }

        public void remove() {
            // With no activity there is nothing to post to, so the view stays where it is.
            if (this.activity == null) {
                return;
            }

            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    content.removeView(view);
                }
            });
        }
    }
    //endregion

    View.OnClickListener undoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // This calls the static remove, which clears whichever card is tracked now, and that
            // may be a newer card than this one.
            DelayAction.remove();
        }
    };

    public static void remove() {
        if (delayAction != null) {
            delayAction.remove();
        }

        // The field is cleared even when nothing was tracked, so isCanceled returns true
        // afterwards.
        delayAction = null;
    }
}
