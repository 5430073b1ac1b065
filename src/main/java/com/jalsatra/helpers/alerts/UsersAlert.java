/*
 * Shows an alert listing users in a three-column grid, with each tap passed to the supplied
 * listener. The constructor renders only when the list holds at least one user, so an empty list
 * gives an alert object that is never rendered. customView() builds the grid from the listener,
 * users and Glide request manager stored in the constructor.
 */
package com.jalsatra.helpers.alerts;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.jalsatra.R;
import com.jalsatra.adapters.AlertUsersAdapter;
import com.jalsatra.models.User;

import java.util.List;

public class UsersAlert extends JalsatraAlert {
	private final UsersAlertListener listener;
	private final RequestManager requestManager;
	private final List<User> users;

	public interface UsersAlertListener {
		void onUsersAlertItemTap(User user);
	}

	public UsersAlert(Context context, UsersAlertListener listener, String title, List<User> users) {
		super(context, title);
		this.listener = listener;
		// One Glide request manager, bound to the alert's context, is made here and handed to the
		// adapter for image loading.
		this.requestManager = Glide.with(context);
		this.users = users;
		// A null list throws here, before anything is rendered.
		if (users.size() > 0) {
			render();
		}
	}

	@Override
	protected View customView() {
		final View view = layoutInflater.inflate(R.layout.alert_users, null);
		RecyclerView recycler = view.findViewById(R.id.recycler);

		// Three columns, so seven users fill two rows and one cell of a third.
		GridLayoutManager manager = new GridLayoutManager(context, 3);
		recycler.setLayoutManager(manager);
		// The adapter also receives this alert, alongside the listener, users and image loader.
		recycler.setAdapter(new AlertUsersAdapter(this, listener, users, requestManager));
		return view;
	}

}
