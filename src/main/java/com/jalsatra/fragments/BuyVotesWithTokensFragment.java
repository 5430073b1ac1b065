/*
 * Screen for buying votes with one of two token kinds: it shows the chosen token's receiving
 * wallet and rate, turns an entered token amount into a vote count, and lets the user set their
 * own wallet address. setWalletAddresses must be called before the view is created, or the screen
 * backs out. Tab clicks and text edits both call render, which recomputes everything from
 * currentTab and mzValue. A wallet edit goes from SetupWalletAlert to onWalletSave, then to the
 * profile API and updateWallet. On success it is stored on the logged user; on failure the alert
 * reopens with an error.
 */
package com.jalsatra.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ralvovio.framework.FD;
import com.ralvovio.framework.helpers.SubJson;
import com.jalsatra.R;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.OnTextChanged;
import com.jalsatra.helpers.alerts.JalsatraAlert;
import com.jalsatra.helpers.alerts.SetupWalletAlert;
import com.jalsatra.models.TokensParameters;
import com.jalsatra.models.User;
import com.thekhaeng.pushdownanim.PushDownAnim;

import org.json.JSONObject;

public class BuyVotesWithTokensFragment extends MainFragment {

    /**
     * Picks which rate and receiving wallet render and onCopyWallet use; MZI is the default and
     * matches the initial tab state.
     */
    enum Tab { MZI, MZG }

    private TextView myWalletAddress, mzWalletAddress, step3Text, step4Text, mziName;
    private EditText mzValue;
    private EditText mzVotesValue;
    private Tab currentTab = Tab.MZI;
    private TokensParameters tokensParameters;
    private View mziTab, mzgTab;
    private ClipboardManager clipboard;
    private User loggedUser;
    /**
     * Wallet typed into the alert, kept here until updateWallet's success branch writes it to the
     * user.
     */
    private String walletValue;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buy_votes_with_tokens, container, false);

        // Rates and wallets come only from setWalletAddresses. Without them nothing can be
        // rendered, so the screen backs out (queued, as the manager is busy creating this view)
        // and returns the bare layout.
        if (tokensParameters == null) {
            getParentFragmentManager().popBackStack();
            return view;
        }

        // Read from the stored logged user unless already set; updateWallet falls back the same
        // way.
        if (loggedUser == null) loggedUser = User.getLogged();
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) scrollView.setNestedScrollingEnabled(true);

        mziTab = view.findViewById(R.id.mziTab);
        mzgTab = view.findViewById(R.id.mzgTab);
        mzValue = view.findViewById(R.id.mzValue);
        mzVotesValue = view.findViewById(R.id.mzVotesValue);
        mzWalletAddress = view.findViewById(R.id.mzWalletAddress);
        step3Text = view.findViewById(R.id.step3Text);
        step4Text = view.findViewById(R.id.step4Text);
        myWalletAddress = view.findViewById(R.id.myWalletAddress);
        mziName = view.findViewById(R.id.mziName);

        View copyWallet = view.findViewById(R.id.copyWallet);
        View editWallet = view.findViewById(R.id.editMyWallet);

        PushDownAnim.setPushDownAnimTo(copyWallet, editWallet);

        FD.view().click(view, onEditWallet, R.id.editMyWallet);
        FD.view().click(view, onMzTab, R.id.mziTab);
        FD.view().click(view, onMzTab, R.id.mzgTab);
        FD.view().click(view, onCopyWallet, R.id.copyWallet);
        myWalletAddress.setText(loggedUser.getWallet());
        mzValue.addTextChangedListener(mzValueChanged);

        // An empty wallet opens the setup alert at once; dismissing it with the wallet still empty
        // leaves the screen through onAlertDismissed.
        if (loggedUser.getWallet().length() == 0) showEditWalletAlert();

        // First render, so the votes, wallet and step texts match the default tab before any
        // input.
        render();

        return view;
    }

    OnTextChanged mzValueChanged = new OnTextChanged() {
        @Override
        public void onTextChanged(String s) {
            render();
        }
    };

    // Leaves the screen when the alert is dismissed without a wallet set
    JalsatraAlert.OnAlertDismissed onAlertDismissed = () -> {

        // Checks the stored user, which updateWallet only writes after the server accepts the
        // wallet.
        if (User.getLogged().getWallet().length() == 0 && main() != null)
            main().onBackPressed();

    };

    OnClickListener onEditWallet = view -> {
        // The alert is built on main(), so nothing opens while there is no activity.
        if (main() == null) return;
        showEditWalletAlert();
    };

    SetupWalletAlert.OnSave onWalletSave = new SetupWalletAlert.OnSave() {
        @Override
        public void onSave(String wallet) {
            // The label shows the new wallet right away; onFailure puts back the stored one.
            walletValue = wallet;
            myWalletAddress.setText(wallet);
            JalsatraAPI.profile(FD.json().build(new SubJson("wallet", wallet)), updateWallet);
            // Loader covers the activity until one of updateWallet's branches removes it.
            LoaderView.prepare(main()).alpha(0.8f).render();
        }
    };

    ResponseHandler updateWallet = new ResponseHandler() {

        @Override
        public void onSuccess(JSONObject response) {
            LoaderView.remove();

            if (loggedUser == null) loggedUser = User.getLogged();
            // Saving the updated user lets later User.getLogged() calls see the new wallet,
            // including the dismiss check and the next alert's prefill.
            loggedUser.setWallet(walletValue);
            User.save(loggedUser);
            myWalletAddress.setText(walletValue);
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            // On failure the alert reopens for another try, with the error. It and the label are
            // filled from the stored user, not from the rejected value.
            myWalletAddress.setText(User.getLogged().getWallet());
            showEditWalletAlert(true);
        }
    };

    OnClickListener onMzTab = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A click from any other id changes no tab but still re-renders.
            switch (v.getId()) {
                case R.id.mziTab:
                    mziTab.setAlpha(1f);
                    mzgTab.setAlpha(0.5f);
                    currentTab = Tab.MZI;
                    break;
                case R.id.mzgTab:
                    mziTab.setAlpha(0.5f);
                    mzgTab.setAlpha(1f);
                    currentTab = Tab.MZG;
                    break;
            }
            render();
        }
    };

    OnClickListener onCopyWallet = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Used both as the clip label and in the toast text.
            String title = getString(currentTab == Tab.MZI ? R.string.coins_mzi : R.string.coins_mzi_gold) + " " + getString(R.string.wallet);
            // Copies the selected token's receiving wallet, not the user's own address.
            ClipData clip = ClipData.newPlainText(title, currentTab == Tab.MZI ? tokensParameters.getMziWallet() : tokensParameters.getMzgWallet());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getActivity(), title + " copied", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Must run before onCreateView, which otherwise pops the screen.
     */
    public void setWalletAddresses(TokensParameters parameters) {
        this.tokensParameters = parameters;
    }

    private void showEditWalletAlert() {
        showEditWalletAlert(false);
    }

    /**
     * With error set, the alert also shows wallet_error; it is always prefilled from the stored
     * user's wallet.
     */
    private void showEditWalletAlert(boolean error) {
        SetupWalletAlert setupWalletAlert = new SetupWalletAlert(main());
        setupWalletAlert.setOnAlertDismissed(onAlertDismissed);
        setupWalletAlert.setOnSave(onWalletSave);
        if (error) setupWalletAlert.setError(getString(R.string.wallet_error));
        setupWalletAlert.render(getString(R.string.setup_wallet), User.getLogged().getWallet());
    }

    /**
     * Parses the amount from mzValue, and empty or non-numeric text leaves mz at 0, so votes shows
     * 0. Example: on the MZG tab with rate 5 and input "12", votes is 60; step 3 shows 12 and step
     * 4 shows 60.
     */
    private void render() {
        int mz = 0;
        try {
            mz = Integer.valueOf(mzValue.getText().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        int votes = (currentTab == Tab.MZI ? tokensParameters.getMziRate() : tokensParameters.getMzgRate()) * mz;
        mzVotesValue.setText(String.valueOf(votes));
        mzWalletAddress.setText(currentTab == Tab.MZI ? tokensParameters.getMziWallet() : tokensParameters.getMzgWallet());
        // The step strings are format resources filled with the amount and the vote count, then
        // parsed as HTML.
        step3Text.setText(Html.fromHtml(getString(R.string.buy_with_tokens_step3_content, mz)));
        step4Text.setText(Html.fromHtml(getString(R.string.buy_with_tokens_step4_content, votes)));
        mziName.setText(currentTab == Tab.MZI ? R.string.coins_mzi : R.string.coins_mzi_gold);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("AA", "CACA");
    }
}
