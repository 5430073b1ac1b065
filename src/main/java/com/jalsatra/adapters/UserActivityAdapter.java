/*
 * Lists a user's song activity, each row showing a song's cover image, name, artist, an action
 * icon and a quantity badge. The whole list is handed over by setItems, and each bind reads the
 * Song out of its UserActivity. The Song is also stored as the row's tag, so one shared click
 * listener can open a PickSongAlert for whichever row was tapped. The Context given to the
 * constructor is kept for colour lookups and for that alert.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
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
import com.jalsatra.models.UserActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserActivityAdapter extends RecyclerView.Adapter<UserActivityAdapter.ViewHolder> {
    private final ImageLoader imageLoader;
    private Context context;
    /**
     * Starts as an empty list so getItemCount returns zero before setItems is called.
     */
    private List<UserActivity> items = new ArrayList<>();

    public UserActivityAdapter(Context context) {
        this.context = context;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_activity_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        UserActivity item = items.get(position);

        // The cover image loads asynchronously through the shared ImageLoader, using the song
        // display options held by Jalsatra.
        imageLoader.displayImage(item.getSong().getPhoto(), holder.image, Jalsatra.imageDisplayOptionsSong);
        holder.name.setText(item.getSong().getName());
        holder.artist.setText(item.getSong().getArtistName());
        holder.action.setImageResource(item.getActionImage());

        // SRC_ATOP keeps each drawable's shape and alpha and paints its visible pixels in the
        // accent colour, so both icons take the same tint.
        holder.action.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        holder.more.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        holder.quantity.setText(String.valueOf(item.getQuantity()));
        // The badge is hidden for a quantity of one or less: 1 stays INVISIBLE, while 3 shows "3".
        // INVISIBLE still reserves the badge's space, so the row layout does not shift between the
        // two cases.
        holder.quantity.setVisibility(item.getQuantity() <= 1 ? View.INVISIBLE : View.VISIBLE);

        // The tag is reset on every bind, so a recycled row always opens the song it currently
        // shows.
        holder.view.setTag(item.getSong());
        holder.view.setOnClickListener(songClick);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<UserActivity> items) {
        // Keeps a reference to the caller's list rather than a copy, so later changes the caller
        // makes to that list show up here.
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        private final ImageView image;
        private final TextView name;
        private final TextView artist;
        private final ImageView action, more;
        private final TextView quantity;

        public ViewHolder(View view) {
            super(view);

            this.view = view;

            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            artist = view.findViewById(R.id.artist);
            action = view.findViewById(R.id.action);
            more = view.findViewById(R.id.more);
            quantity = view.findViewById(R.id.quantity);

        }
    }

    /**
     * A single listener is shared by all rows. It takes the Song from the clicked view's tag,
     * which onBindViewHolder sets.
     */
    View.OnClickListener songClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new PickSongAlert(context, (Song) view.getTag());
        }
    };
}
