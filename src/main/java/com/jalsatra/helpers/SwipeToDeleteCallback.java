/*
 * Lets notification rows be swiped left to delete them. onSwiped removes the row through
 * NotificationsAdapter.deleteItem and passes the removed Notification to the listener. onChildDraw
 * paints a red strip with a delete icon in the space the row slides away from. Reordering by drag
 * is disabled. The two drawables are created once and re-bounded on every draw call.
 */
package com.jalsatra.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.R;
import com.jalsatra.adapters.NotificationsAdapter;
import com.jalsatra.models.Notification;

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    private NotificationRemoveListener notificationRemoveListener;
    private final NotificationsAdapter adapter;
    private final ColorDrawable background;
    private final Drawable icon;

    public SwipeToDeleteCallback(Context context, NotificationsAdapter adapter, NotificationRemoveListener notificationRemoveListener) {
        // Drag flags 0 turns off moving, and only leftward swipes are recognized.
        super(0, ItemTouchHelper.LEFT);
        this.adapter = adapter;
        this.notificationRemoveListener = notificationRemoveListener;
        background = new ColorDrawable(Color.RED);
        icon = ContextCompat.getDrawable(context, R.drawable.outline_delete_white_18pt_2x);

    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter removes the row first and returns its Notification, and only then is the
        // listener told.
        int position = viewHolder.getLayoutPosition();
        Notification notification = adapter.deleteItem(position);
        notificationRemoveListener.onNotificationRemove(notification);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        View itemView = viewHolder.itemView;
        // Worked example with a 48 px icon: maxEnd is 108. At dX -50 the icon left edge is right
        // minus 20, so it trails the sliding edge by 30. At dX -200, which is past -108, it stays
        // fixed between right minus 78 and right minus 30.
        int backgroundCornerOffset = 60;
        int vTop = itemView.getTop();
        // Centers the icon vertically in the row. The row's top is added because the canvas spans
        // the whole RecyclerView.
        int iconTop = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2 + vTop;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        int maxEnd = icon.getIntrinsicWidth() + backgroundCornerOffset;
        if (dX < 0) {
            if (dX < -maxEnd) {
                icon.setBounds(itemView.getRight() - maxEnd + 30, iconTop, itemView.getRight() - 30, iconBottom);
            } else {
                int iconLeft = itemView.getRight() + (int) dX + 30;
                int iconRight = iconLeft + icon.getIntrinsicWidth();
                icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            }
            // The red strip covers exactly the revealed width, from the row's right edge back by
            // the swipe distance.
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else {
            // The drawables are shared by all rows, so zero bounds clear what a previous left
            // swipe set; a rightward or zero offset then draws nothing.
            background.setBounds(0, 0, 0, 0);
            icon.setBounds(0, 0, 0, 0);
        }

        background.draw(c);
        icon.draw(c);

    }


    public interface NotificationRemoveListener {
        void onNotificationRemove(Notification notification);
    }
}
