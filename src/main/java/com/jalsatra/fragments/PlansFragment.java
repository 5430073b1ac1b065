/*
 * Shows the vote plans and ways to earn votes in one list, along with the logged user's vote
 * counts, all fed by PlansViewModel. onCreateView wires the views, then observes four view-model
 * streams: plan data refills the adapter, user data fills the counters, info data can show a
 * server-problem panel, and loading data toggles the loader and the pull-to-refresh spinner. The
 * buy and earn buttons switch the view model's mode, and the shared row listener reads each row's
 * tag as a Plan or as an earn index according to that mode. A chosen plan opens a purchase screen
 * in the subContent container and is put on the back stack.
 */
package com.jalsatra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.adapters.PlansAdapter;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.models.Plan;
import com.jalsatra.models.TokensParameters;
import com.jalsatra.models.User;
import com.jalsatra.viewmodels.PlansViewModel;

public class PlansFragment extends MainFragment {
    /**
     * Mode values passed to changeMode and compared against getMode; planClick treats any mode
     * other than EARNS_LIST as the plan list.
     */
    public static final int PLANS_LIST            = 1;
    public static final int EARNS_LIST            = 2;

    private PlansViewModel plansViewModel;
    private SwipeRefreshLayout refresher;
    private PlansAdapter adapter;

    /**
     * When false, onCreateView pops one entry from the parent manager's back stack if any exist;
     * when true, the stack is left as it is.
     */
    public boolean deepStack = false;

    private TextView availableVotes;
    private TextView availableAddToQueue;
    private TextView availablePlayNow;

    private TextView blockedVotes;
    private TextView buyButton;
    private TextView earnButton;
    private TextView betaText;
    private TextView coinsBeta;
    private Toolbar toolbar;
    private RelativeLayout main;

    /**
     * Static, so it outlives this fragment instance; onCreateView re-adds it to subContent once
     * after layout and then clears it, so each assignment is shown at most once.
     */
    public static MainFragment lastSubFragment;

    /**
     * Shows the toolbar back arrow whenever the child fragment manager holds at least one
     * back-stack entry: a count of 1 gives back(true), and 0 gives back(false).
     */
    private final FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            // The listener stays registered until onDestroy, so a change can arrive after the
            // fragment is detached; it returns then without touching the toolbar.
            if (isDetached()) return;

            FragmentManager fm = getChildFragmentManager();
            if (fm == null) return;

            boolean back = fm.getBackStackEntryCount() > 0;
            toolbar.back(back);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plans_fragment, container, false);

        toolbar         = new Toolbar(getActivity(), view).title(R.string.buy_votes).history(historyClick);
        main            = view.findViewById(R.id.main);
        betaText        = view.findViewById(R.id.betaText);
        availableVotes  = view.findViewById(R.id.availableVotes);
        availableAddToQueue = view.findViewById(R.id.availableAddToQueue);
        availablePlayNow = view.findViewById(R.id.availablePlayNow);
        blockedVotes    = view.findViewById(R.id.blockedVotes);
        buyButton       = view.findViewById(R.id.buyButton);
        earnButton      = view.findViewById(R.id.earnButton);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        adapter         = new PlansAdapter(getActivity(), planClick);
        refresher       = view.findViewById(R.id.refresher);
        coinsBeta       = view.findViewById(R.id.coinsBeta);

        refresher.setOnRefreshListener(refreshListener);
        // One listener serves both tab buttons and tells them apart by view id.
        FD.view().multiClick(view, buttonsClick, R.id.buyButton, R.id.earnButton);

        if (! fromApp) {
            fromBg = true;
            highlightLastBar();
        }

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        recycler.setAdapter(adapter);

        // The loader is shown before any data arrives; the loading observer removes it later.
        LoaderView.prepare(getActivity(), main).alpha(0.5f).render();

        FragmentManager fragmentManager = getParentFragmentManager();
        // Paired with the removal in onDestroy.
        fragmentManager.addOnBackStackChangedListener(backStackChangedListener);
        // Unless deepStack is set, a leftover sub-screen entry is popped so the plans list is on
        // top; popBackStack is asynchronous and pops only the top entry.
        if ((fragmentManager.getBackStackEntryCount() > 0) && ! deepStack) {
            fragmentManager.popBackStack();
        }

        // Posted to run on a later main-thread pass, after the pop queued above, so the remembered
        // sub-screen is added on top of the trimmed stack.
        view.post(() -> {
            Log.i("LAST SUB", lastSubFragment + " " + fragmentManager.getBackStackEntryCount());

            if (lastSubFragment != null) {
                getParentFragmentManager()
                        .beginTransaction()
                        .add(R.id.subContent, lastSubFragment)
                        .addToBackStack("cc")
                        .commit();

                lastSubFragment = null;
            }
        });

        plansViewModel = ViewModelProviders.of(this).get(PlansViewModel.class);
        plansViewModel.init(getActivity());
        plansViewModel.getPlansData().observe(getViewLifecycleOwner(), plans -> {
            adapter.setData(plans);
            adapter.notifyDataSetChanged();
        });

        plansViewModel.getUserData().observe(getViewLifecycleOwner(), this::setupVotes);
        plansViewModel.getInfoData().observe(getViewLifecycleOwner(), id -> {
            // Only the server-problem string shows a panel; any other id on the info stream is
            // ignored.
            if (id == R.string.server_problem) {
                InfoView.prepare(main(), main, getString(R.string.server_problem)).icon(R.drawable.ic_plug).render();
            }
        });

        plansViewModel.getLoadingData().observe(getViewLifecycleOwner(), loading -> {
            // The current loader is always removed first, so switching to loading never stacks two
            // loaders; when loading ends, the swipe spinner is stopped as well.
            LoaderView.remove();
            if (loading) {
                LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
            } else {
                refresher.setRefreshing(false);
            }
        });

        // Requested only after every observer is attached; the pull-to-refresh listener calls the
        // same method later.
        plansViewModel.fetchPlans();

        return view;
    }

    @Override
    public void onDestroy() {
        // Without this, the listener would stay attached to the parent manager after the fragment
        // is gone.
        getParentFragmentManager().removeOnBackStackChangedListener(backStackChangedListener);
        super.onDestroy();
    }

    /**
     * The index comes from the earn row's tag: 0 shows the check-in text, 1 the social-post text,
     * and 2 shares the invite link; any other index does nothing.
     */
    private void earnTap(int index) {
        switch (index) {
            case 0 :
                new TextAlert(getActivity(), getString(R.string.plans_check_in), getString(R.string.plans_check_in_content));
                break;
            case 1 :
                new TextAlert(getActivity(), getString(R.string.plans_social_post), getText(R.string.plans_social_post_content));
                break;
            case 2 :
                inviteFriend();
                break;
        }
    }

    /**
     * A plan normally opens BuyPlanFragment; a token plan opens BuyVotesWithTokensFragment
     * instead, but only when the view model has token parameters, otherwise a toast is shown and
     * nothing opens.
     */
    private void planTap(Plan plan) {
        MainFragment fragment = new BuyPlanFragment();
        ((BuyPlanFragment) fragment).setPlan(plan);

        if (plan.isWithTokens()) {
            TokensParameters parameters = plansViewModel.getTokensParameters();
            if (parameters == null) {
                Toast.makeText(getActivity(), R.string.buy_with_tokens_unavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            fragment = new BuyVotesWithTokensFragment();
            ((BuyVotesWithTokensFragment) fragment).setWalletAddresses(parameters);
        }

        // The screen is added on top of the list rather than replacing it, and it goes on the back
        // stack so back returns to the plans.
        getFragmentManager()
                .beginTransaction()
                .add(R.id.subContent, fragment)
                .addToBackStack("aa")
                .commit();
    }

    private void inviteFriend() {
        User logged = User.getLogged();
        // A missing user or an empty link gives a toast instead of the share sheet.
        if (logged == null || logged.getInvitationLink().isEmpty()) {
            Toast.makeText(getActivity(), R.string.invite_friend_by_link_problem, Toast.LENGTH_SHORT).show();
            return;
        }

        // A plain-text share intent wrapped in a chooser, so the user picks the target app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Jalsatra invitation link");
        intent.putExtra(Intent.EXTRA_TEXT, logged.getInvitationLink());
        startActivity(Intent.createChooser(intent, "Jalsatra invitation link"));
    }

    private final View.OnClickListener planClick = view -> {
        // The row tag's type follows the mode: an Integer index in the earn list, a Plan
        // otherwise; the cast fails if tag and mode disagree.
        if (plansViewModel.getMode() == EARNS_LIST) {
            earnTap((int) view.getTag());
        } else {
            planTap((Plan) view.getTag());
        }
    };

    private final View.OnClickListener historyClick = view -> showChild(new TransactionsHistoryFragment());

    private final View.OnClickListener buttonsClick = view -> {
        // The pressed button is drawn at full opacity and the other at half; tapping earn gives
        // earn 1.0 and buy 0.5.
        buyButton.setAlpha(view.getId() == R.id.buyButton ? 1.0f : 0.5f);
        earnButton.setAlpha(view.getId() == R.id.earnButton ? 1.0f : 0.5f);

        if (view.getId() == R.id.buyButton) {
            plansViewModel.changeMode(PLANS_LIST);
        } else {
            plansViewModel.changeMode(EARNS_LIST);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> plansViewModel.fetchPlans();

    public void setupVotes(@Nullable User user) {
        // Null users are ignored, and so are updates that arrive while the fragment is not added,
        // since getString below needs a context.
        if (user == null || ! isAdded()) return;

        availableVotes      .setText(String.valueOf(user.getAvailableCoins()));
        availableAddToQueue .setText(String.valueOf(user.getAvailableAddToQueue()));
        availablePlayNow    .setText(String.valueOf(user.getAvailablePlayNow()));
        blockedVotes        .setText(String.valueOf(user.getBlockedCoins()));

        // The blocked counter is hidden when it is zero.
        blockedVotes.setVisibility(user.getBlockedCoins() > 0 ? View.VISIBLE : View.GONE);

        // With more than zero coins, the beta text is formatted HTML that includes the coin count;
        // otherwise it falls back to a fixed string.
        if (user.getAvailableCoins() > 0) {
            coinsBeta.setText(Html.fromHtml(getString(R.string.plans_beta, user.getAvailableCoins())), TextView.BufferType.SPANNABLE);
        } else {
            coinsBeta.setText(R.string.no_votes_beta);
        }
    }
}
