/*
 * Renders a fixed menu of five string-resource entries as rows and reports each tap to a
 * MenuListener, which decides what the item does. MenuItem maps entries to navigation action ids
 * through hasDestination and destination. The delete-account entry has neither, so it returns
 * false and -1. The adapter also holds a wallet-editing flow. showEditWalletAlert opens a
 * SetupWalletAlert, and onWalletSave stores the entered value in walletValue, shows a loader and
 * sends the value to the profile API. updateWallet then either saves the value on the logged-in
 * User, or removes the loader and reopens the alert with an error.
 */
package com.jalsatra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvovio.framework.FD;
import com.ralvovio.framework.helpers.SubJson;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.fragments.MenuFragment;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.alerts.SetupWalletAlert;
import com.jalsatra.models.User;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.ViewHolder> {

    private MenuFragment menuFragment;

    private List<MenuItem> data;
    private Context context;
    private MenuListener menuListener;

    public MenuAdapter(MenuFragment menuFragment, Context context, MenuListener menuListener) {
        this.menuFragment = menuFragment;
        // Shares the static list rather than copying it. Arrays.asList is fixed-size, so adding or
        // removing items would throw UnsupportedOperationException.
        this.data = MenuItem.list;
        this.context = context;
        this.menuListener = menuListener;
    }

    @Override
    public MenuAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuAdapter.ViewHolder viewHolder, int position) {

        MenuItem item = data.get(position);

        // The int overload of setText treats the value as a string resource id.
        viewHolder.text.setText(item.getResId());

        // The click lambda captures the bound item directly and does not read this position tag.
        viewHolder.view.setTag(position);
        viewHolder.view.setOnClickListener(view -> {
            menuListener.onItemTap(item);
        });
    }

    SetupWalletAlert.OnSave onWalletSave = new SetupWalletAlert.OnSave() {
        @Override
        public void onSave(String value) {
            // The value is kept in a field because the API callback receives only the response,
            // and onSuccess needs the value that was sent.
            walletValue = value;
            // The request body carries a single "wallet" key with the entered value. The loader
            // renders right after the request is issued and is removed in both branches of
            // updateWallet.
            JalsatraAPI.profile(FD.json().build(new SubJson("wallet", value)), updateWallet);
            LoaderView.prepare(MainActivity.self).alpha(0.8F).render();
        }
    };

    ResponseHandler updateWallet = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            LoaderView.remove();
            User currentUser = User.getLogged();

            // The wallet is changed locally only after the server accepts it, and User.save
            // persists the updated logged-in user.
            currentUser.setWallet(walletValue);

            User.save(currentUser);
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            // On failure the dialog reopens with the wallet error text.
            showEditWalletAlert(true);
        }
    };

    private String walletValue;

    private void showEditWalletAlert(boolean showError) {
        SetupWalletAlert alert = new SetupWalletAlert(MainActivity.self);
        alert.setOnSave(onWalletSave);
        if (showError) {
            alert.setError(MainActivity.self.getString(R.string.wallet_error));
        }
        // Pre-filled from the logged-in user's stored wallet. After a failed save that is still
        // the old value, not the rejected one.
        alert.render(MainActivity.self.getString(R.string.setup_wallet), User.getLogged().getWallet());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        private final TextView text;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            text = view.findViewById(R.id.text);
        }
    }

    public static class MenuItem {
        /**
         * The list order is the row order on screen.
         */
        static List<MenuItem> list = Arrays.asList(
                new MenuItem(R.string.menu_edit_profile),
                new MenuItem(R.string.menu_transaction_history),
                new MenuItem(R.string.menu_disconnect_spotify),
                new MenuItem(R.string.menu_delete_account),
                new MenuItem(R.string.menu_about)
        );
        private final int resId;

        public MenuItem(int id)
        {
            resId = id;
        }

        public int getResId() {
            return resId;
        }

        /**
         * True for four of the five entries; only menu_delete_account returns false.
         */
        public boolean hasDestination() {
            switch (resId) {
                case R.string.menu_about:
                case R.string.menu_disconnect_spotify:
                case R.string.menu_edit_profile:
                case R.string.menu_transaction_history:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Returns -1 for entries without a navigation action, so callers should check
         * hasDestination first.
         */
        public int destination() {
            switch (resId) {
                case R.string.menu_about:
                    return R.id.showAbout;
                case R.string.menu_disconnect_spotify:
                    return R.id.showDisconnectSpotify;
                case R.string.menu_edit_profile:
                    return R.id.showEditProfile;
                case R.string.menu_transaction_history:
                    return R.id.showTransactionHistory;
                default:
                    return -1;
            }
        }
    }

    public interface MenuListener {
        public void onItemTap(MenuItem menuItem);

        void onDeleteAccount();
    }
}
