/*
 * Binds a list of Artist objects to RecyclerView rows showing a name and a photo. Photos load
 * through Universal Image Loader's shared instance, using the app-wide user display options. When
 * a listener is supplied, tapping a row hides the search keyboard and passes that row's Artist,
 * stored as the view tag at bind time, to the listener. With a null listener the rows are shown
 * but get no click handler.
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
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.models.Artist;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ArtistsAdapter extends RecyclerView.Adapter<ArtistsAdapter.ViewHolder> {

    List<Artist> data;
    OnArtistListener artistListener;
    private final ImageLoader imageLoader;

    /**
     * The list is kept by reference, not copied, so later changes to it appear only after the
     * caller notifies the adapter.
     */
    public ArtistsAdapter(Context context, List<Artist> data, OnArtistListener artistListener) {
        this.data = data;
        this.artistListener = artistListener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        Artist item = data.get(position);

        viewHolder.name.setText(item.getName());

        // The loader is given the target view directly, so a recycled holder's image is rebound to
        // the current artist's photo on each bind.
        imageLoader.displayImage(item.getPhoto(), viewHolder.image, Jalsatra.imageDisplayOptionsUser);

        viewHolder.view.setTag(item);

        // The handler is attached only when a listener exists, because onArtistClick calls
        // artistListener without a null check.
        if (artistListener != null) {
            viewHolder.view.setOnClickListener(onArtistClick);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * The click handler is shared by all rows. It hides the search keyboard before the callback,
     * and the Artist comes from the tag set in onBindViewHolder.
     */
    View.OnClickListener onArtistClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toolbar.hideSearchKeyboard();
            artistListener.onArtist((Artist) view.getTag());
        }
    };

    public interface OnArtistListener {
        void onArtist(Artist artist);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        private final ImageView image;
        private final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            image = view.findViewById(R.id.photo);
            name = view.findViewById(R.id.name);
        }
    }
}
