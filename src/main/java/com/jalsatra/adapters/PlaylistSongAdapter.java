/*
 * Renders a voteable playlist in which tapping a row zooms it to a taller, larger-text state and
 * tapping it again shrinks it back. Only one row is marked active at a time. onZoomClick records
 * which song ids should grow or shrink and rebinds everything, and onBindViewHolder then animates
 * those rows once and clears the ids. Vote taps go to an external VoteClick and then to
 * refresh(mooziId), which rebinds that row and hands the no-argument refresh() to a DelayJob.
 * refresh() in turn hands refreshJob to a DelayJob, which re-sorts the shared data list and
 * rebinds all rows.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.helpers.DelayJob;
import com.jalsatra.helpers.UsersRenderSmall;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.helpers.click.VoteClick;
import com.jalsatra.models.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaylistSongAdapter extends RecyclerView.Adapter<PlaylistSongAdapter.ViewHolder>{

    private final Context context;
    private final UsersAlert.UsersAlertListener usersAlertListener;
    List<Song> data = new ArrayList<>();
    VoteClick voteClick;
    /**
     * When true, bind hides the vote arrows and the used-votes badge for every row.
     */
    private boolean isAlert;
    DelayJob refreshDelayJob;
    private Map<String, DelayJob> reloadJobs = new HashMap<>();

    /**
     * mooziId of the zoomed row, or null when no row is zoomed.
     */
    private String activeId = null;
    /**
     * Ids still waiting for their grow or shrink animation; onBindViewHolder clears each one once
     * it has started that row's animation.
     */
    private String animateZoomInId = null;
    private String animateZoomOutId = null;
    private int rowHeight;
    private int activeRowHeight;

    /**
     * With A active and B tapped: animateZoomOutId=A, activeId=B, animateZoomInId=B, so A shrinks
     * and B grows. With A active and A tapped: both animate ids are A and activeId becomes null,
     * so A just shrinks.
     */
    View.OnClickListener onZoomClick = view -> {
        int position = (int) view.getTag();
        Song item = data.get(position);
        String mooziId = item.getMooziId();

        animateZoomOutId = activeId;
        activeId = mooziId.equals(animateZoomOutId) ? null : mooziId;

        animateZoomInId = mooziId;

        notifyDataSetChanged();
    };

    public PlaylistSongAdapter(Context context, UsersAlert.UsersAlertListener usersAlertListener) {
        this(context, usersAlertListener, false);
    }

    public PlaylistSongAdapter(Context context, UsersAlert.UsersAlertListener usersAlertListener, boolean isAlert) {
        this.context = context;
        this.isAlert = isAlert;
        this.usersAlertListener = usersAlertListener;
        this.rowHeight = (int)context.getResources().getDimension(R.dimen.song_size);
        // The zoomed height is 1.4 times the normal row, truncated; for example, 100 px gives 140
        // px.
        this.activeRowHeight = (int) (rowHeight * 1.4f);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {

        // Turning off clipping on the RecyclerView lets row content drawn beyond the parent's
        // padding or child bounds stay visible.
        parent.setClipToPadding(false);
        parent.setClipChildren(false);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_song_item, parent, false);
        return new ViewHolder(view, this.usersAlertListener);
    }

    @Override
    public void onBindViewHolder(final PlaylistSongAdapter.ViewHolder holder, final int position) {
        Song item = data.get(position);
        holder.name.setText(item.getName());
        holder.artist.setText(item.getArtistName());
        Glide.with(context).
                load(item.getPhoto()).
                placeholder(R.drawable.ic_music_placeholder).
                transition(DrawableTransitionOptions.withCrossFade()).
                into(holder.image);
        // The tag holds the adapter position, which onZoomClick reads to find the Song.
        holder.view.setTag(position);
        holder.votes.setText(String.valueOf(item.getVote()));
        holder.usedVotes.setText(String.valueOf(item.getUsedVotes()));

        holder.usedVotes.setBackgroundResource(item.getUsedVotes() > 0 ?
                R.drawable.playlist_header_song_votes :
                R.drawable.playlist_song_votes_off);
        // Premium songs hide all voting controls and show the premium badge instead.
        holder.voteUp.setVisibility(item.isPremium() ? View.GONE : View.VISIBLE);
        holder.voteDown.setVisibility(item.isPremium() ? View.GONE : View.VISIBLE);
        holder.votes.setVisibility(item.isPremium() ? View.GONE : View.VISIBLE);
        holder.usedVotes.setVisibility(item.isPremium() ? View.GONE : View.VISIBLE);
        holder.premium.setVisibility(item.isPremium() ? View.VISIBLE : View.GONE);

        // The listener is built on each bind so that it captures this row's Song. It does nothing
        // until setOnVoteClick has supplied a VoteClick.
        View.OnClickListener votePlaylistItemClick = voteView -> {
            if(voteClick == null) {
                return;
            }
            voteClick.onClick(item, voteView.getId());
            refresh(item.getMooziId());
        };

        holder.usersRender.update(item.getUsers(), context.getString(R.string.voted_for, item.getName()));

        // An arrow whose vote is not allowed stays visible but is dimmed to 0.3 alpha.
        FD.view(holder.view).
                get(R.id.vote_up).
                setAlpha(item.canVoteUp() ? 1.0f : 0.3f);

        FD.view(holder.view).
                get(R.id.vote_down).
                setAlpha(item.canVoteDown() ? 1.0f : 0.3f);

        // This runs after the premium rules, so alert mode hides the vote controls even for
        // non-premium songs.
        if(isAlert) {
            FD.view(holder.view).get(R.id.vote_up).setVisibility(View.GONE);
            FD.view(holder.view).get(R.id.vote_down).setVisibility(View.GONE);
            holder.usedVotes.setVisibility(View.GONE);
        }

        FD.view().click(holder.view, votePlaylistItemClick, R.id.vote_up);
        FD.view().click(holder.view, votePlaylistItemClick, R.id.vote_down);
        FD.view().click(holder.view, this.onZoomClick);

        // Only the row whose id equals activeId ends up zoomed, and that flag also picks the
        // direction of any animation.
        boolean zoomIn = item.getMooziId().equals(activeId);
        boolean animate = item.getMooziId().equals(animateZoomInId) || item.getMooziId().equals(animateZoomOutId);

        // Rows with no pending animation jump straight to their final state: 20/14 sp text and
        // activeRowHeight when zoomed, 17/10 sp and rowHeight otherwise.
        if(!animate) {
            holder.votes.setTextSize(TypedValue.COMPLEX_UNIT_SP, zoomIn ? 20.0f : 17.0f);
            holder.usedVotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, zoomIn ? 14.0f : 10.0f);
            holder.view.getLayoutParams().height = zoomIn ? activeRowHeight : rowHeight;
            holder.view.requestLayout();
        }

        else {

            // Clearing the id makes the animation run only once; later rebinds of this row take
            // the direct branch.
            animateZoomInId = item.getMooziId().equals(animateZoomInId) ?
                    null : animateZoomInId;

            animateZoomOutId = item.getMooziId().equals(animateZoomOutId) ?
                    null : animateZoomOutId;

            Animation zoomAnimation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    super.applyTransformation(interpolatedTime, t);
                    ViewGroup.LayoutParams layoutParams = holder.view.getLayoutParams();
                    if(zoomIn) {
                        holder.votes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f + (3.0f) * interpolatedTime);
                        holder.usedVotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0f + (4.0f) * interpolatedTime);
                        // The factor .5f * 2 equals 1, so the height moves linearly; with rows of
                        // 100 and 140, interpolatedTime 0.5 gives 120.
                        layoutParams.height = rowHeight + (int) ((activeRowHeight - rowHeight) * .5f * 2 * interpolatedTime);
                    }

                    else {
                        holder.votes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f - (3.0f) * interpolatedTime);
                        holder.usedVotes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f - (4.0f) * interpolatedTime);
                        layoutParams.height = activeRowHeight - (int) ((activeRowHeight - rowHeight) * .5f * 2 * interpolatedTime);
                    }
                    holder.view.requestLayout();
                }
            };
            // The duration is 300 ms, and each frame of applyTransformation sets the text sizes
            // and height and calls requestLayout.
            zoomAnimation.setDuration(300);
            holder.view.startAnimation(zoomAnimation);
        }

        holder.lastId = item.getMooziId();
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    public Song getItem(Integer position) {
        return this.data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the song's external id, not its position.
        return this.data.get(position).getExternalId();
    }

    /**
     * Shares the lock with refresh(). It only swaps the reference without notifying, and
     * refreshJob later sorts whichever list is current in place.
     */
    public synchronized void setData(List<Song> data) {
        this.data = data;
    }

    private int getPosition(Song item) {
        return getPosition(item.getMooziId());
    }

    /**
     * A linear scan by mooziId that returns -1 when no song matches.
     */
    private int getPosition(String mooziId) {
        int index = 0;
        for (Song song : this.data) {
            if (song.getMooziId().equals(mooziId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    public void setOnVoteClick(VoteClick voteClick) {
        this.voteClick = voteClick;
    }

    /**
     * Rebinds the voted row at once, then creates a DelayJob for the no-argument refresh(). Any
     * earlier job for the same id is invalidated, so reloadJobs holds only the latest job per
     * song.
     */
    public void refresh(String mooziId) {
        notifyItemChanged(getPosition(mooziId));
        DelayJob job = new DelayJob(this::refresh, 1000);
        if(reloadJobs.containsKey(mooziId)) {
            reloadJobs.get(mooziId).invalidate();
        }
        reloadJobs.put(mooziId, job);
    }

    /**
     * Sorts descending by sortKey() and rebinds every row. Clearing refreshDelayJob lets the next
     * refresh() schedule a fresh job.
     */
    Runnable refreshJob = new Runnable() {
        @Override
        public void run() {
            Collections.sort(PlaylistSongAdapter.this.data, (o1, o2) -> o2.sortKey().compareTo(o1.sortKey()));
            PlaylistSongAdapter.this.notifyDataSetChanged();
            refreshDelayJob = null;
        }
    };

    /**
     * Any pending job is invalidated before a new one is made, so refreshDelayJob holds only the
     * newest; refreshJob sets it back to null after sorting.
     */
    public synchronized void refresh() {
        if(refreshDelayJob != null) {
            refreshDelayJob.invalidate();
        }
        refreshDelayJob = new DelayJob(refreshJob, 200);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        private String lastId;

        private final ImageView image;
        private final TextView name;
        private final TextView artist;
        private final TextView votes;
        private final TextView usedVotes;
        private final LinearLayout users;
        private final ImageView premium;
        private final ImageView voteUp;
        private final ImageView voteDown;
        private final UsersRenderSmall usersRender;

        public ViewHolder(View itemView, UsersAlert.UsersAlertListener usersAlertListener) {
            super(itemView);
            this.view = itemView;
            this.image = itemView.findViewById(R.id.image);
            this.name = itemView.findViewById(R.id.name);
            this.artist = itemView.findViewById(R.id.artist);
            this.votes = itemView.findViewById(R.id.votes);
            this.usedVotes = itemView.findViewById(R.id.used_votes);
            this.users = itemView.findViewById(R.id.users);
            this.premium = itemView.findViewById(R.id.premium);
            this.voteUp = itemView.findViewById(R.id.vote_up);
            this.voteDown = itemView.findViewById(R.id.vote_down);
            // Each holder pre-renders its users strip once, and onBindViewHolder only calls update
            // on it with the current song's users.
            this.usersRender = UsersRenderSmall.preRender(itemView.getContext(), Glide.with(itemView.getContext()), users, usersAlertListener);
        }
    }
}
