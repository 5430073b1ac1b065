/*
 * Lists venues, each row showing an image, name, address, city, distance and an online or offline
 * status. Each bind fills the holder from the Venue at that position, then tags the row and its
 * online-status view with that position and attaches the item and status click listeners through
 * FD. A listener can read the tag and pass it to getItem to fetch the venue. Both listeners start
 * as Config.defaultClick until the setters replace them.
 */
package com.jalsatra.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralvovio.framework.FD;
import com.jalsatra.Config;
import com.jalsatra.R;
import com.jalsatra.models.Venue;

import java.util.ArrayList;
import java.util.List;

public class VenuesAdapter extends RecyclerView.Adapter<VenuesAdapter.ViewHolder> {

    List<Venue> data = new ArrayList<>();
    View.OnClickListener onItemClick = Config.defaultClick;
    View.OnClickListener onStatusClick = Config.defaultClick;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.venue_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(data.get(position));
        // Both tags hold the position as an Integer. For example, a click on the third row gives
        // tag 2, and getItem(2) returns data.get(2).
        holder.view.setTag(position);
        holder.statusOnline.setTag(position);
        FD.view().click(holder.view, onItemClick);
        FD.view().click(holder.statusOnline, onStatusClick);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Takes an Integer so a view tag cast to Integer can be passed directly. A null tag would
     * throw when unboxed for the list lookup.
     */
    public Venue getItem(Integer position) {
        return data.get(position);
    }

    public void setData(List<Venue> data) {
        this.data = data;
    }

    /**
     * A new listener reaches rows only as they are next bound in onBindViewHolder.
     */
    public void setOnItemClick(View.OnClickListener listener) {
        onItemClick = listener;
    }

    public void setOnStatusClick(View.OnClickListener listener) {
        onStatusClick = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        private final ImageView image;
        private final TextView name;
        private final TextView address;
        private final TextView city;
        private final TextView distance;
        private final TextView statusOffline;
        private final LinearLayout statusOnline;

        public ViewHolder(View view) {
            super(view);

            this.view = view;

            image = view.findViewById(R.id.image);
            name = view.findViewById(R.id.name);
            address = view.findViewById(R.id.address);
            city = view.findViewById(R.id.city);
            distance = view.findViewById(R.id.distance);
            statusOffline = view.findViewById(R.id.statusOffline);
            statusOnline = view.findViewById(R.id.statusOnline);

        }

        public void bind(Venue item) {
            // Glide shows the ic_home placeholder while the venue image is loading.
            Glide.with(view.getContext()).load(item.getImage()).placeholder(R.drawable.ic_home).into(image);
            name.setText(item.getName());
            address.setText(item.getAddress());
            city.setText(item.getCity());
            distance.setText(item.getDistanceFormatted());

            // Exactly one of the two status views is visible at a time. An online venue shows
            // statusOnline and an offline venue shows statusOffline. GONE removes the hidden view
            // from the layout, so it takes no space.
            statusOffline.setVisibility(item.isOnline() ? View.GONE : View.VISIBLE);
            statusOnline.setVisibility(item.isOnline() ? View.VISIBLE : View.GONE);
        }
    }
}
