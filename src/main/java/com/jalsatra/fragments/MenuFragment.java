/*
 * Builds the menu screen: a toolbar with back, a version label, a list of menu entries fed by
 * MenuAdapter, and a logout button. Tapping an entry either navigates to a destination, starts the
 * two-step account deletion, or shows a not-available toast. Both logout paths end by clearing the
 * user and replacing the current activity with the auth screen.
 */
package com.jalsatra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvovio.framework.FD;
import com.jalsatra.BuildConfig;
import com.jalsatra.R;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.adapters.MenuAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.ConfirmAlert;
import com.jalsatra.models.User;
import com.thekhaeng.pushdownanim.PushDownAnim;

import org.json.JSONObject;

public class MenuFragment extends MainFragment implements MenuAdapter.MenuListener {

    /**
     * Only the logout view is wired to this listener. The confirmation dialog's button calls
     * logout, not the tap itself.
     */
    View.OnClickListener click = v -> {
        if(v.getId() == R.id.logout)
            new ConfirmAlert(MainActivity.self, getString(R.string.menu_logout),
                    getString(R.string.logout_confirmation))
                    .button(getString(R.string.logout_yes), this::logout)
                    .show();
    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_fragment, container, false);
        new Toolbar(getActivity(), view)
                .title(R.string.menu)
                .back();
        RecyclerView recycler = view.findViewById(R.id.recycler);
        TextView version = view.findViewById(R.id.version);
        // The version string resource takes the build's version name as its format argument.
        version.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
        recycler.setAdapter(new MenuAdapter(this, MainActivity.self, this));
        recycler.setLayoutManager(new LinearLayoutManager(MainActivity.self));

        PushDownAnim.setPushDownAnimTo(view.findViewById(R.id.logout));
        FD.view().click(view, click, R.id.logout);

        return view;
    }

    /**
     * Finishing the activity after starting the auth screen keeps Back from returning to the
     * signed-out main screen.
     */
    private void logout() {
        User.logout();
        Intent intent = new Intent(getActivity(), AuthActivity.class);
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    /**
     * Entries are checked in order. An entry with a destination always navigates, so a destination
     * wins over the delete-account id, and any other entry without a destination gets the toast.
     */
    public void onItemTap(MenuAdapter.MenuItem item) {
        if(item.hasDestination()) {
            navigation().navigateTo(item.destination());
            return;
        }
        if(item.getResId() == R.string.menu_delete_account) {
            final ConfirmAlert alert = new ConfirmAlert(getContext(), "Deleting account",
                    "Are you sure you want to delete your account and all data related to it? You will not be able to undo this action.");
            // Closes the confirmation before the deletion request runs. The request itself, with
            // its loader, lives in onDeleteAccount.
            alert.button("Yes, delete my account", () -> {
                alert.dismiss();
                onDeleteAccount();
            });
            alert.show();
            return;
        }
        Toast.makeText(MainActivity.self, R.string.functionality_not_available, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeleteAccount() {
        // The loader is removed in both callbacks. On failure the user stays signed in and only
        // sees a toast.
        LoaderView.prepare(getActivity());
        JalsatraAPI.deleteAccount(new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                LoaderView.remove();
                accountDeleted();
            }

            @Override
            public void onFailure(JSONObject response) {
                LoaderView.remove();
                Toast.makeText(main(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Both the OK button and dismissing the dialog call logout, so either way of closing this
     * notice signs the user out.
     */
    public void accountDeleted() {
        ConfirmAlert alert = new ConfirmAlert(getContext(), "Deleting account", "The request to remove your account from the Jalsatra system has been sent. After we accept your request, all your data will be deleted");
        alert.button("OK", this::logout);
        alert.setOnAlertDismissed(this::logout);
        alert.show();
    }
}
