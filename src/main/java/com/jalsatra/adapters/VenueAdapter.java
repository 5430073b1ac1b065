/*
 * Builds a mixed venue screen from one list of plain objects, where each entry's runtime type
 * picks its row. A HeaderString becomes a header, a String a text line, an Offer a card with
 * image, title and description, and anything else a nested horizontal list of users.
 * getItemViewType runs that type test, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the holder and entry back and hands them to an overloaded bind. The users
 * listener given to the constructor is passed into each nested UsersAdapter, so taps on a user
 * there reach the caller.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.Jalsatra;
import com.jalsatra.R;
import com.jalsatra.helpers.HeaderString;
import com.jalsatra.models.Offer;
import com.jalsatra.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VenueAdapter extends RecyclerView.Adapter<VenueAdapter.ViewHolder> {

    /**
     * These row type codes come from getItemViewType; only their being distinct matters.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_OFFER = 1;
    private static final int TYPE_USERS = 2;
    private static final int TYPE_TEXT = 3;

    /**
     * Every entry must be an Offer, a HeaderString, a String or a List<User>. Any other object
     * gets TYPE_USERS, and the List cast in onBindViewHolder then throws.
     */
    List<Object> data = new ArrayList<>();
    UsersAdapter.OnUserListener usersListener;
    private final ImageLoader imageLoader;
    private Context context;

    public VenueAdapter(Context context, UsersAdapter.OnUserListener listener) {
        this.context = context;
        this.usersListener = listener;
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.header_item, parent, false));
        }

        if (viewType == TYPE_TEXT) {
            return new TextViewHolder(inflater.inflate(R.layout.text_item, parent, false));
        }

        if (viewType == TYPE_OFFER) {
            return new OfferViewHolder(inflater.inflate(R.layout.offer_item, parent, false));
        }

        // TYPE_USERS, and any code not matched above, falls through to the users layout.
        return new UsersViewHolder(inflater.inflate(R.layout.users_item, parent, false));

    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Each check calls getItemViewType again. Because the types exclude one another, exactly
        // one bind runs per position.
        if (getItemViewType(position) == TYPE_HEADER) {
            bind((HeaderViewHolder) holder, (HeaderString) data.get(position));
        }

        if (getItemViewType(position) == TYPE_TEXT) {
            bind((TextViewHolder) holder, (String) data.get(position));
        }

        if (getItemViewType(position) == TYPE_OFFER) {
            bind((OfferViewHolder) holder, (Offer) data.get(position));
        }

        if (getItemViewType(position) == TYPE_USERS) {
            // Generic types are erased at runtime, so this cast only checks for a List. A list
            // holding non-User elements fails later, inside UsersAdapter.
            bind((UsersViewHolder) holder, (List<User>) data.get(position));
        }

    }

    private void bind(HeaderViewHolder holder, HeaderString item) {
        holder.title.setText(item.getText());
    }

    private void bind(TextViewHolder holder, String item) {
        holder.title.setText(item);
    }

    private void bind(OfferViewHolder holder, Offer item) {
        holder.title.setText(item.getTitle());
        holder.desc.setText(item.getDescription());
        imageLoader.displayImage(item.getImage(), holder.image, Jalsatra.imageDisplayOptionsVenue);
    }

    private void bind(UsersViewHolder holder, List<User> items) {
        // A new layout manager and a new adapter are made on every bind, so a recycled row shows
        // the users for its current position.
        holder.recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        UsersAdapter adapter = new UsersAdapter(context, items, usersListener);
        holder.recycler.setAdapter(adapter);
    }

    @Override
    public int getItemViewType(int position) {

        // Tests run in the order Offer, HeaderString, String, then the default. For example, an
        // ArrayList of users matches none of them and is given TYPE_USERS.
        if (data.get(position) instanceof Offer) {
            return TYPE_OFFER;
        }

        if (data.get(position) instanceof HeaderString) {
            return TYPE_HEADER;
        }

        if (data.get(position) instanceof String) {
            return TYPE_TEXT;
        }

        // Anything else is treated as a list of users
        return TYPE_USERS;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setData(List<Object> data) {
        // Keeps the caller's list itself, so the caller controls what it holds and in what order.
        this.data = data;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        /**
         * The base holder keeps only the root view; each subclass adds the fields its layout
         * needs.
         */
        public ViewHolder(View view) {
            super(view);

            this.view = view;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {

        TextView title;

        public HeaderViewHolder(View view) {
            super(view);
            // The root of header_item must itself be a TextView, since the cast is applied to the
            // inflated root.
            title = (TextView) view;
        }
    }

    public static class TextViewHolder extends ViewHolder {

        TextView title;

        public TextViewHolder(View view) {
            super(view);
            // The root of text_item must likewise be a TextView.
            title = (TextView) view;
        }
    }

    public static class OfferViewHolder extends ViewHolder {

        private final ImageView image;
        private final TextView title;
        private final TextView desc;

        public OfferViewHolder(View view) {
            super(view);

            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            desc = view.findViewById(R.id.desc);
        }
    }

    public static class UsersViewHolder extends ViewHolder {

        RecyclerView recycler;

        public UsersViewHolder(View view) {
            super(view);

            // The root of users_item must be a RecyclerView; the nested user list is built on it
            // in bind.
            recycler = (RecyclerView) view;
        }
    }
}
