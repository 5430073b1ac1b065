/*
 * Renders a list of users as RecyclerView rows inside a users alert, each row showing a name and a
 * round photo loaded through Glide with a placeholder. Tapping a row first dismisses the alert,
 * then passes the tapped User to the alert's listener. The User reaches the click handler through
 * the row's view tag, which is set on every bind.
 */
package com.jalsatra.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.jalsatra.R;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AlertUsersAdapter extends RecyclerView.Adapter<AlertUsersAdapter.ViewHolder> {

    private final UsersAlert alert;
    private final UsersAlert.UsersAlertListener listener;
    private final List<User> users;
    private final RequestManager requestManager;

    public AlertUsersAdapter(UsersAlert alert, UsersAlert.UsersAlertListener listener, List<User> users, RequestManager requestManager) {
        this.alert = alert;
        this.listener = listener;
        this.users = users;
        this.requestManager = requestManager;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.alert_user_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        User item = users.get(position);

        viewHolder.name.setText(item.getName());

        // Clearing the recycled image view cancels any Glide load still pending for the user
        // previously bound to this holder, so that user's photo cannot appear on the reused row.
        requestManager.clear(viewHolder.photo);

        requestManager
            .load(item.getImage())
            .placeholder(R.drawable.ic_user_placeholder)
            .into(viewHolder.photo);

        // The tag is the only link between the shared click listener and this row's User, so it
        // must be refreshed on every bind.
        viewHolder.view.setTag(item);
        viewHolder.view.setOnClickListener(onItemClick);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * One listener instance serves every row and reads the User back from the tag. The alert is
     * dismissed before the callback runs, so the listener receives the tap after the dialog has
     * closed.
     */
    View.OnClickListener onItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            alert.dismiss();
            listener.onUsersAlertItemTap((User) view.getTag());
        }
    };

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;
        private final CircleImageView photo;
        private final TextView name;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            photo = view.findViewById(R.id.photo);
            name = view.findViewById(R.id.name);
        }
    }
}
