/*
 * Shows notifications as rows with a title, body, relative time and round image, and forwards row
 * taps to a NotificationAdapterListener. Charge and reward notifications get a fixed dollar icon,
 * while the others load the notification's image with a user placeholder. Rows with an active
 * invitation show a button. Its tap shows a loader and calls the accept-invitation API with the
 * notification's related id. The response handler removes the loader and toasts the outcome, and
 * only on success tells the listener. addData and clearData change the list without notifying the
 * adapter, while deleteItem removes one row and notifies it.
 */
package com.jalsatra.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalsatra.Config;
import com.jalsatra.R;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.fragments.MainFragment;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.models.Notification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> {

    private static final String TAG = "NotificationsAdapter";

    private final MainFragment fragment;
    private final NotificationAdapterListener listener;

    /**
     * A mutable ArrayList that starts empty, so addData, clearData and deleteItem can change it in
     * place.
     */
    List<Notification> data = new ArrayList<>();

    public NotificationsAdapter(MainFragment fragment, NotificationAdapterListener listener) {
        this.fragment= fragment;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        Notification item = data.get(position);

        holder.title.setText(item.getTitle());
        holder.body.setText(item.getBody());
        holder.date.setText(Config.getTimeDiff(item.getCreatedAt()));

        // Visibility is set on every bind, so a recycled row does not keep an earlier
        // notification's button state.
        holder.button.setVisibility(item.isInvitationActive() ? View.VISIBLE : View.GONE);
        holder.button.setOnClickListener(buttonTap);
        // The tag carries the notification to the shared buttonTap handler.
        holder.button.setTag(item);

        holder.view.setTag(item);
        holder.view.setOnClickListener(view -> {
            listener.onItemTap(item);
        });

        // Calling equals on the literal avoids a NullPointerException when the type is null. A
        // null type falls to the image branch.
        if ("charge".equals(item.getType()) || "reward".equals(item.getType())) {
            Glide.with(holder.view)
                .load(R.drawable.ic_notification_dollar_circle)
                .placeholder(R.drawable.ic_notification_dollar_circle)
                .circleCrop()
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.image);
        } else {
            Glide.with(holder.view)
                .load(item.getImage())
                .placeholder(R.drawable.ic_user_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .circleCrop()
                .into(holder.image);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    View.OnClickListener buttonTap = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "onClick: tap");

            Notification notification = (Notification) view.getTag();

            LoaderView.prepare(fragment.getActivity()).alpha(0.5F).render();
            // Integer.parseInt throws NumberFormatException when the related id is null or not
            // numeric, and that happens after the loader has already been rendered.
            JalsatraAPI.acceptInvitation(Integer.parseInt(notification.getRelatedId()), acceptResponse);
        }
    };

    ResponseHandler acceptResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            LoaderView.remove();
            // The listener is told only on success. The failure branch just removes the loader and
            // shows a toast.
            listener.onInvitationAccepted();

            Log.d(TAG, "onSuccess: acceptResponse");
            Toast.makeText(fragment.getContext(), "Invitation accepted", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            Toast.makeText(fragment.getContext(), "There was problem to accept invitation", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * The position must lie between 0 and size - 1, or IndexOutOfBoundsException is thrown.
     * notifyItemRemoved updates only that row, and the removed notification is returned to the
     * caller.
     */
    public Notification deleteItem(int position) {
        Notification notification = data.get(position);

        data.remove(position);
        notifyItemRemoved(position);

        return notification;
    }

    public interface NotificationAdapterListener {
        void onItemTap(Notification notification);

        void onInvitationAccepted();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        private final TextView title;
        private final TextView body;
        private final TextView date;
        private final ImageView image;
        private final Button button;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            title = view.findViewById(R.id.title);
            body = view.findViewById(R.id.body);
            date = view.findViewById(R.id.date);
            image = view.findViewById(R.id.image);
            button = view.findViewById(R.id.button);
        }
    }

    /**
     * Appends to the existing items without notifying the adapter, so the caller must notify for
     * new rows to appear.
     */
    public void addData(List<Notification> data) {
        this.data.addAll(data);
    }

    /**
     * Empties the list without notifying the adapter.
     */
    public void clearData() {
        data.clear();
    }
}
