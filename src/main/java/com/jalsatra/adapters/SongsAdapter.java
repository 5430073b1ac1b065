/*
 * Lists songs with cover art and an optional remove button. Tapping a row opens a PickSongAlert
 * for that song with the dedicatedTo value, and tapping remove passes the song to the
 * RemoveHandler. Both listeners are shared by all rows and find their song through the view tags
 * set in onBindViewHolder. setData swaps the list without notifying, so the owner must trigger the
 * redraw.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.Jalsatra;
import com.jalsatra.R;
import com.jalsatra.helpers.alerts.PickSongAlert;
import com.jalsatra.models.Song;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<SongsAdapter.ViewHolder>{

    private final Context context;
    private final ImageLoader imageLoader;
    List<Song> data = new ArrayList<>();
    RemoveHandler removeHandler;
    /**
     * Stays 0 when the single-argument constructor is used.
     */
    private long dedicatedTo;

    public interface RemoveHandler {
        void onRemove(Song song);
    }

    View.OnClickListener songClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new PickSongAlert(context, (Song) view.getTag(), SongsAdapter.this.dedicatedTo);
        }
    };

    View.OnClickListener removeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a handler, taps on remove are ignored.
            if(removeHandler == null) {
                return;
            }
            removeHandler.onRemove((Song) view.getTag());
        }
    };

    public SongsAdapter(Context context) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
    }

    public SongsAdapter(Context context, long dedicatedTo) {
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
        this.dedicatedTo = dedicatedTo;
    }

    public void setRemoveHandler(RemoveHandler removeHandler) {
        this.removeHandler = removeHandler;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongsAdapter.ViewHolder holder, final int position) {
        Song item = this.data.get(position);
        holder.name.setText(item.getName());
        holder.artist.setText(item.getArtistName());
        imageLoader.displayImage(item.getPhoto(), holder.image, Jalsatra.imageDisplayOptionsSong);
        // Visibility is decided at bind time, so the handler must be set before the rows bind, or
        // they must be rebound, for the button to show.
        holder.remove.setVisibility(this.removeHandler != null ? View.VISIBLE : View.GONE);
        // Both views carry the Song because each shared listener reads the tag of the view it was
        // clicked on.
        holder.view.setTag(item);
        holder.remove.setTag(item);
        holder.view.setOnClickListener(this.songClick);
        holder.remove.setOnClickListener(this.removeClick);
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    public void setData(List<Song> songs) {
        this.data = songs;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        private final ImageView image;
        private final TextView name;
        private final TextView artist;
        private final ImageView remove;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.image = itemView.findViewById(R.id.image);
            this.name = itemView.findViewById(R.id.name);
            this.artist = itemView.findViewById(R.id.artist);
            this.remove = itemView.findViewById(R.id.remove);
        }
    }
}
