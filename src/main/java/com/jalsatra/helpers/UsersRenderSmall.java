/*
 * Shows up to three user avatars in a horizontal LinearLayout. A dimmed "more" icon is added when
 * there are more than three users, and tapping the row opens a UsersAlert listing every user.
 * render builds the child views right away from a list and replaces whatever the parent held.
 * preRender instead adds three invisible image slots and a hidden more icon once, and update later
 * fills those slots by index and switches their visibility. The click handler reads the title from
 * the parent's tag and the list from the users field, so both paths set the tag and the field
 * before a tap can use them.
 */
package com.jalsatra.helpers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalsatra.R;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UsersRenderSmall {
    private static final String TAG = "UsersRenderSmall";

    private final Context context;
    private final LinearLayout parent;
    private String hash;
    private List<User> users;
    private String title;
    private RequestManager glide;
    private final UsersAlert.UsersAlertListener usersAlertListener;

    public static UsersRenderSmall render(Context context,
                                          LinearLayout parent,
                                          List<User> users,
                                          String title,
                                          UsersAlert.UsersAlertListener usersAlertListener) {

        UsersRenderSmall usersRenderSmall = new UsersRenderSmall(context, parent, users, title, usersAlertListener);
        usersRenderSmall.renderImages();

        return usersRenderSmall;
    }

    public static UsersRenderSmall preRender(Context context,
                                             RequestManager glide,
                                             LinearLayout parent,
                                             UsersAlert.UsersAlertListener usersAlertListener) {

        // Starts with an empty list and an empty title, so a tap before the first update opens the
        // alert with nothing in it.
        UsersRenderSmall usersRenderSmall = new UsersRenderSmall(context, parent, new ArrayList<User>(), "", usersAlertListener);
        usersRenderSmall.preRenderImages();
        // Replaces the Glide.with(context) manager made in the constructor, so update loads
        // through the caller's RequestManager. preRenderImages never touches glide, so setting it
        // afterwards is harmless.
        usersRenderSmall.glide = glide;

        return usersRenderSmall;
    }

    private UsersRenderSmall(Context context,
                                   LinearLayout parent,
                                   List<User> users,
                                   String title,
                                   UsersAlert.UsersAlertListener usersAlertListener) {

        this.context = context;
        this.parent = parent;
        this.users = users;
        this.title = title;
        this.glide = Glide.with(context);
        this.usersAlertListener = usersAlertListener;
    }

    private void preRenderImages() {
        // update assumes children 0 to 2 are these image slots and child 3 is the more icon, so
        // the count and the order of addView calls must stay as they are.
        for (int i = 0; i < 3; i++) {
            AppCompatImageView image = new AppCompatImageView(context);
            image.setLayoutParams(this.layoutParams());
            // INVISIBLE rather than GONE keeps each slot's space, so the row keeps its width
            // whether or not a slot is filled.
            image.setVisibility(View.INVISIBLE);

            parent.addView(image);
        }

        ImageView more = new ImageView(context);
        more.setImageResource(R.drawable.ic_more_user);
        more.setAlpha(0.5f);
        more.setLayoutParams(this.layoutParams());
        more.setVisibility(View.INVISIBLE);
        parent.addView(more);
        // The listener sits on the parent, so the view it receives is the parent, which carries
        // the title tag.
        parent.setOnClickListener(usersClick);
    }

    public void update(List<User> users, String title) {
        this.users = users;
        this.title = title;
        int userSize = users.size();

        // With two users, slots 0 and 1 are loaded and shown, slot 2 is hidden, and the more icon
        // stays hidden because 2 > 3 is false. With five users, all three slots are shown and the
        // more icon appears.
        for (int i = 0; i < 3; i++) {
            // The cast holds only when the parent was filled by preRenderImages; after
            // renderImages the children and their order differ.
            ImageView image = (ImageView) parent.getChildAt(i);
            image.setVisibility(userSize > i ? View.VISIBLE : View.INVISIBLE);

            if (userSize > i) {
                // A hidden slot keeps its last loaded image. It is only made invisible, never
                // cleared.
                glide.load(users.get(i).getImage())
                        .placeholder(R.drawable.ic_user_placeholder)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .circleCrop()
                        .into(image);
            }
        }

        // The more icon appears only when there are users beyond the three shown.
        parent.getChildAt(3).setVisibility(userSize > 3 ? View.VISIBLE : View.INVISIBLE);
        parent.setTag(title);
    }

    public void renderImages() {
        // This removes every child, including any preRender slots, so update's index lookups no
        // longer match once this has run.
        parent.removeAllViews();

        // The count is clamped to 3, and an empty list adds no avatars at all.
        int max = users.size();
        if (max > 3) {
            max = 3;
        }

        for (int i = 0; i < max; i++) {
            CircleImageView image = new CircleImageView(context);
            // Uses a new Glide.with(context) rather than the glide field. CircleImageView does the
            // rounding itself, so no circleCrop is applied here.
            Glide.with(context)
                    .load(users.get(i).getImage())
                    .into(image);

            image.setLayoutParams(this.layoutParams());
            parent.addView(image);
        }

        // The parent ends up with between 0 and 4 children, depending on the list size.
        if (users.size() > 3) {
            ImageView more = new ImageView(context);
            more.setImageResource(R.drawable.ic_more_user);
            more.setAlpha(0.5f);
            more.setLayoutParams(this.layoutParams());
            parent.addView(more);
        }

        parent.setTag(title);
        parent.setOnClickListener(usersClick);
    }

    private final View.OnClickListener usersClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Toolbar.hideSearchKeyboard();
            // The tag comes from the clicked parent, and users is whatever list is current at tap
            // time, not the list at setup.
            new UsersAlert(context, usersAlertListener, (String) view.getTag(), users);
        }
    };

    private LinearLayout.LayoutParams layoutParams() {
        int layoutSize = context.getResources().getDimensionPixelSize(R.dimen.user_small);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(layoutSize, layoutSize);
        // The margin is 10 raw pixels, while the square size comes from a dimension resource.
        layoutParams.rightMargin = 10;

        return layoutParams;
    }
}
