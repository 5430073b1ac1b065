/*
 * Shows playlists from a JSON array as tiles with a name and the first cover image, and reports
 * the chosen playlist's id and name through SelectPlaylist. Each element is expected to be a
 * JSONObject with "name", "id" and "images" fields. The row's view tag carries that object to the
 * one shared click listener.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovio.framework.FD;
import com.jalsatra.Jalsatra;
import com.jalsatra.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpotifyPlaylistsAdapter extends RecyclerView.Adapter<SpotifyPlaylistsAdapter.ViewHolder>{

    private final Context context;
    private SelectPlaylist selectPlaylist;
    private final ImageLoader imageLoader;
    JSONArray items = new JSONArray();

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            JSONObject playlist = (JSONObject) view.getTag();
            // optString returns an empty string when a key is missing, so the callback always gets
            // non-null values.
            selectPlaylist.onPlaylistSelected(playlist.optString("id"), playlist.optString("name"));
        }
    };

    public SpotifyPlaylistsAdapter(Context context, SelectPlaylist selectPlaylist) {
        this.selectPlaylist = selectPlaylist;
        this.context = context;
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SpotifyPlaylistsAdapter.ViewHolder holder, final int position) {

        JSONObject item = this.items.optJSONObject(position);
        holder.name.setText(item.optString("name"));

        ViewGroup.LayoutParams layoutParams = holder.image.getLayoutParams();
        // The image height is reset on every bind from FD.screen().halfWidth().
        layoutParams.height = FD.screen().halfWidth();
        holder.image.setLayoutParams(layoutParams);

        JSONArray photos = item.optJSONArray("images");
        // An image is requested only when "images" exists and is non-empty, and only its first
        // entry's "url" is used.
        if(photos != null && photos.length() > 0) {
            imageLoader.displayImage(photos.optJSONObject(0).optString("url"), holder.image, Jalsatra.imageDisplayOptionsSong);
        }

        holder.view.setOnClickListener(this.clickListener);
        holder.view.setTag(item);
    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }

    /**
     * Replaces the array without notifying, so the caller must trigger the redraw.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    public interface SelectPlaylist {
        void onPlaylistSelected(String playlistId, String name);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        private final ImageView image;
        private final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.image = itemView.findViewById(R.id.image);
            this.name = itemView.findViewById(R.id.name);
        }

    }
}
