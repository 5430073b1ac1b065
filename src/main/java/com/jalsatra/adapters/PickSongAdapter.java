/*
 * Shows a "pick a song" list that mixes section headers, song rows and horizontal strips of
 * artists in one RecyclerView. getItemViewType decides each row's type from the Java type of its
 * entry in data. onCreateViewHolder and onBindViewHolder then use that type to choose the layout
 * and the matching bind overload. Tapping a song opens a PickSongAlert for it, and artist taps go
 * through the OnArtistListener handed to each nested ArtistsAdapter.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalsatra.R;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.UsersRenderSmall;
import com.jalsatra.helpers.alerts.PickSongAlert;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.Artist;
import com.jalsatra.models.Song;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PickSongAdapter extends RecyclerView.Adapter<PickSongAdapter.ViewHolder>{

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ARTISTS = 1;
    private static final int TYPE_SONG = 2;

    private Context context;
    private final ImageLoader imageLoader;
    private final RequestManager glide;
    /**
     * Entries of mixed types: a String becomes a header, a Song becomes a song row, and any other
     * entry is cast to List<Artist> for the artists strip.
     */
    List<Object> data = new ArrayList<>();
    /**
     * songClick reads this field when the tap happens, so setDedicateTo also affects rows that are
     * already bound.
     */
    private long dedicateTo;
    ArtistsAdapter.OnArtistListener artistListener;
    private final UsersAlert.UsersAlertListener usersAlertListener;

    /**
     * The keyboard is hidden first, then the dialog opens for the Song that bind(SongViewHolder,
     * Song) stored in the row's tag.
     */
    private View.OnClickListener songClick = view -> {
        Toolbar.hideSearchKeyboard();
        new PickSongAlert(context, (Song) view.getTag(), dedicateTo);
    };

    public PickSongAdapter(Context context, ArtistsAdapter.OnArtistListener artistListener, UsersAlert.UsersAlertListener usersAlertListener, long dedicateTo) {
        this.context = context;
        this.artistListener = artistListener;
        this.dedicateTo = dedicateTo;
        this.usersAlertListener = usersAlertListener;
        this.imageLoader = ImageLoader.getInstance();
        this.glide = Glide.with(context);
    }

    public void setDedicateTo(long dedicateTo) {
        this.dedicateTo = dedicateTo;
    }

    @Override
    public PickSongAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // HeaderViewHolder casts the inflated root to TextView, so header_item must have a
        // TextView as its root.
        if (viewType == TYPE_HEADER) {
            view = layoutInflater.inflate(R.layout.header_item, parent, false);
            return new HeaderViewHolder(view);
        }

        if (viewType == TYPE_SONG) {
            view = layoutInflater.inflate(R.layout.pick_song_item, parent, false);
            return new SongViewHolder(context, glide, view, this.usersAlertListener);
        }

        // Every type other than header or song lands here, and ArtistsViewHolder casts the root to
        // RecyclerView, so artists_item's root must be a RecyclerView.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artists_item, parent, false);
        return new ArtistsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PickSongAdapter.ViewHolder holder, final int position) {
        // Each cast relies on getItemViewType's classification, so an entry that is neither String
        // nor Song but is also not a List<Artist> fails with a ClassCastException here.
        if (getItemViewType(position) == TYPE_HEADER) {
            bind((HeaderViewHolder) holder, (String) data.get(position));
        }

        if(getItemViewType(position) == TYPE_SONG) {
            bind((SongViewHolder) holder, (Song) data.get(position));
        }

        if(getItemViewType(position) == TYPE_ARTISTS) {
            bind((ArtistsViewHolder) holder, (List<Artist>) data.get(position));
        }
    }

    private void bind(HeaderViewHolder viewHolder, String item) {
        viewHolder.title.setText(item);
    }

    private void bind(SongViewHolder viewHolder, Song item) {
        viewHolder.name.setText(item.getName());
        viewHolder.artist.setText(item.getArtistName());
        Glide.with(context).
                load(item.getPhoto()).
                placeholder(R.drawable.ic_music_placeholder).
                transition(DrawableTransitionOptions.withCrossFade()).
                into(viewHolder.image);
        // The tag is the only link from the shared songClick listener back to this row's Song.
        viewHolder.view.setTag(item);
        viewHolder.usersRender.update(item.getUsers(), context.getString(R.string.users_who_picked));
        // The counter shows how many users are in the list that usersRender also draws.
        viewHolder.usersCount.setText(String.valueOf(item.getUsers().size()));
        viewHolder.view.setOnClickListener(this.songClick);
    }

    private void bind(ArtistsViewHolder viewHolder, List<Artist> item) {
        // Every bind builds a new horizontal layout manager and a new ArtistsAdapter around the
        // given artist list, so a recycled strip never keeps old artists.
        viewHolder.recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        ArtistsAdapter artistsAdapter = new ArtistsAdapter(context, item, artistListener);
        viewHolder.recycler.setAdapter(artistsAdapter);
    }

    @Override
    public int getItemViewType(int position) {
        // Song is tested before String, and everything else falls through to TYPE_ARTISTS.
        if(this.data.get(position) instanceof Song) {
            return TYPE_SONG;
        }

        if(this.data.get(position) instanceof String) {
            return TYPE_HEADER;
        }

        return TYPE_ARTISTS;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    /**
     * Only the reference is swapped and nothing is notified, so the caller must trigger the
     * redraw.
     */
    public void setData(List<Object> data) {
        this.data = data;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        TextView title;
        HeaderViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView;
        }
    }

    public static class SongViewHolder extends ViewHolder {
        private final ImageView image;
        private final TextView name;
        private final TextView artist;
        private final LinearLayout users;
        private final TextView usersCount;
        private final UsersRenderSmall usersRender;

        SongViewHolder(Context context, RequestManager glide, View itemView, UsersAlert.UsersAlertListener usersAlertListener) {
            super(itemView);
            this.image = itemView.findViewById(R.id.image);
            this.name = itemView.findViewById(R.id.name);
            this.artist = itemView.findViewById(R.id.artist);
            this.users = itemView.findViewById(R.id.users);
            this.usersCount = itemView.findViewById(R.id.usersCount);
            this.usersRender = UsersRenderSmall.preRender(context, glide, users, usersAlertListener);
        }
    }

    public static class ArtistsViewHolder extends ViewHolder {
        RecyclerView recycler;
        ArtistsViewHolder(View itemView) {
            super(itemView);
            this.recycler = (RecyclerView) itemView;
        }
    }
}
