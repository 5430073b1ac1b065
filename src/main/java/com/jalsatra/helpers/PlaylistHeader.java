/*
 * Binds one Song to a player-style header view. The constructor looks up the child views once,
 * setup fills them from the song and attaches handlers, and currentTime moves only the seek bar.
 * isAlert picks one of two modes. In player mode the progress bar, share button and favorite
 * button are live, while in alert mode only the close view gets a click handler. The favorite
 * handler changes both the server and the local DB.favorites list, then calls setup again to
 * redraw the header, so setup must have run before any click arrives.
 */
package com.jalsatra.helpers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralvovio.framework.FD;
import com.ralvovio.framework.helpers.SubJson;
import com.jalsatra.Config;
import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.api.API;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.helpers.alerts.ShareSongAlert;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.Song;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaylistHeader {

    private Context context;
    private Song song;
    private final ImageLoader imageLoader;
    private final UsersAlert.UsersAlertListener listener;
    private final TextView title;
    private final TextView artist;
    private final ImageView image;
    private final SeekBar progress;
    private final LinearLayout votesUsers;
    private final TextView votes;
    private final ImageView currentShare;
    private final ImageView currentLove;
    private View close;
    /**
     * Starts as Config.defaultClick. setup attaches whatever listener this field holds at that
     * moment, so setCloseClick must be called before setup to take effect.
     */
    View.OnClickListener closeClick = Config.defaultClick;
    private final View premium;
    View.OnClickListener loveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A song counts as a favorite when DB.getById finds its id in DB.favorites; setup uses
            // the same test to pick the icon.
            if (DB.getById(DB.favorites, song.getMooziId()) != null) {
                FD.json().build(
                    new SubJson("song_id", song.getMooziId())
                );
                JalsatraAPI.removeFavorite(song.getMooziId(), API.simpleResponseHandler);
                // Removes the entry found by id rather than song itself, so it works even when the
                // stored object is a different instance.
                DB.favorites.remove(DB.getById(DB.favorites, song.getMooziId()));
            } else {
                JalsatraAPI.addToFavorites(FD.json().build(
                    new SubJson("song_id", song.getMooziId())
                ), API.simpleResponseHandler);

                // The local list changes at once, without waiting for the server reply, so the
                // icon flips on this click.
                DB.favorites.add(song);
            }
            // Re-running setup redraws everything from the same song and swaps the heart icon to
            // match the updated DB.favorites.
            PlaylistHeader.this.setup(song);
        }
    };
    private boolean isAlert;
    View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new ShareSongAlert(context, song);
        }
    };

    /**
     * Defaults to player mode, not alert mode.
     */
    public PlaylistHeader(Context context, View view, UsersAlert.UsersAlertListener listener) {
        this(context, view, listener, false);
    }

    /**
     * Only view lookups and the mode flag happen here; no song is needed until setup.
     */
    public PlaylistHeader(Context context, View view, UsersAlert.UsersAlertListener listener, boolean isAlert) {
        this.context = context;
        this.image = view.findViewById(R.id.image);
        this.title = view.findViewById(R.id.title);
        this.artist = view.findViewById(R.id.artist);
        this.progress = view.findViewById(R.id.progress);
        this.votesUsers = view.findViewById(R.id.votesUsers);
        this.votes = view.findViewById(R.id.votes);
        this.currentShare = view.findViewById(R.id.current_share);
        this.currentLove = view.findViewById(R.id.current_love);
        this.premium = view.findViewById(R.id.premium);
        this.close = view.findViewById(R.id.close);
        this.isAlert = isAlert;
        this.listener = listener;
        this.imageLoader = ImageLoader.getInstance();
    }

    public void setup(Song song) {
        this.song = song;
        Glide.with(context).load(song.getPhoto()).placeholder(R.drawable.ic_music_placeholder).into(image);
        title.setText(song.getName());
        artist.setText(song.getArtistName());

        // The voters list goes to UsersRenderSmall.render with a R.string.voted_for label
        // formatted with the song name, and taps are forwarded to listener.
        UsersRenderSmall.render(context, votesUsers, song.getUsers(), context.getString(R.string.voted_for, song.getName()), listener);
        // In alert mode the seek bar keeps whatever max and progress it already had.
        if (!isAlert) {
            progress.setMax(song.getDuration());
            progress.setProgress(song.getCurrentTime());

        }

        votes.setText(String.valueOf(song.getVote()));

        // Premium badge and vote count are exclusive: a premium song shows the badge and hides the
        // count, and a normal song does the reverse.
        premium.setVisibility(song.isPremium() ? View.VISIBLE : View.GONE);
        votes.setVisibility(song.isPremium() ? View.GONE : View.VISIBLE);
        if (!isAlert) {
            currentShare.setOnTouchListener(Util.linkTouch);
            currentLove.setOnTouchListener(Util.linkTouch);
            currentLove.setOnClickListener(loveClick);
            currentShare.setOnClickListener(shareClick);
            if (DB.getById(DB.favorites, song.getMooziId()) != null) {
                currentLove.setImageResource(R.drawable.favorite_black);
            } else {
                currentLove.setImageResource(R.drawable.favorite_border_black);
            }
        } else {
            // Listeners are attached on every setup call, which is harmless because each call
            // replaces the previous listener.
            close.setOnClickListener(closeClick);
        }

    }

    /**
     * Uses the max set by the last setup, so setup must come first. For example, with duration 200
     * and currentTime 50 the bar sits at a quarter.
     */
    public void currentTime(int currentTime) {
        progress.setProgress(currentTime);
    }

    public void setCloseClick(View.OnClickListener closeClick) {
        this.closeClick = closeClick;
    }
}
