/*
 * Shows users as rows with a photo and a name, using the artist_item layout, and reports taps to
 * an OnUserListener. The list and the listener are fixed at construction. Each bind stores the
 * User as the row's tag, and the shared click listener reads it back before calling onUserClick.
 * VenueAdapter creates one of these for every nested horizontal list of users.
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
import com.jalsatra.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class UsersAdapter extends RecyclerView.Adapter<UsersAdapter.ViewHolder> {

    List<User> data;
    OnUserListener userListener;
    private final Context context;
    private final ImageLoader imageLoader;
    View.OnClickListener onUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The cast relies on onBindViewHolder having set this row's User as the tag.
            userListener.onUserClick((User) view.getTag());
        }
    };

    public UsersAdapter(Context context, List<User> data, OnUserListener listener) {
        this.context = context;
        this.data = data;
        this.userListener = listener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.artist_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Reads straight from the list passed to the constructor, so that list must stay non-null
        // and in step with the item count.
        User item = data.get(position);

        holder.name.setText(item.getName());

        imageLoader.displayImage(item.getImage(), holder.image, Jalsatra.imageDisplayOptionsUser);

        holder.view.setTag(item);

        // With a null listener no click listener is attached, so rows cannot be tapped through
        // this adapter.
        if (userListener != null) {
            holder.view.setOnClickListener(onUserClick);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        private final ImageView image;
        private final TextView name;

        public ViewHolder(View view) {
            super(view);

            this.view = view;

            // The image comes from the photo id in artist_item, not an image id.
            image = view.findViewById(R.id.photo);
            name = view.findViewById(R.id.name);
        }
    }

    public interface OnUserListener {
        void onUserClick(User user);
    }
}
