/*
 * Manages the customer's saved payment cards through Stripe's CustomerSession. It loads the
 * customer into a ManageCardsAdapter and shows a loader during each request. Adding a card creates
 * a Stripe source from the card, attaches it to the customer, then reloads the customer. With no
 * cards the add-card alert opens, and dismissing it while still empty leaves the screen. A failed
 * customer load also leaves the screen, with a payment error toast.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.Config;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.adapters.ManageCardsAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.AddCardAlert;
import com.jalsatra.helpers.alerts.JalsatraAlert;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentSession;
import com.stripe.android.SourceCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Customer;
import com.stripe.android.model.Source;
import com.stripe.android.model.SourceParams;

public class ManageCardsFragment extends MainFragment {

    private RecyclerView recycler;
    private ManageCardsAdapter adapter;
    private RelativeLayout main;
    private PaymentSession mPaymentSession;
    private AddCardAlert addCardAlert;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_cards_fragment, container, false);
        new Toolbar(getActivity(), view).title(R.string.manage_payments_methods).add(addClick).back();
        main = view.findViewById(R.id.main);
        adapter = new ManageCardsAdapter(this);
        recycler = view.findViewById(R.id.recycler);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(main()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        LoaderView.prepare(main(), main).alpha(0.5f).render();

        // Uses the session as already initialised; refreshCustomer re-initialises it before
        // fetching.
        CustomerSession.getInstance().retrieveCurrentCustomer(retrieveCurrentCustomer);

        return view;
    }

    private CustomerSession.CustomerRetrievalListener retrieveCurrentCustomer = new CustomerSession.CustomerRetrievalListener() {
        @Override
        public void onCustomerRetrieved(Customer customer) {
            // The adapter builds its rows from the customer, so getItemCount below reflects the
            // saved cards.
            adapter.setData(customer);
            adapter.notifyDataSetChanged();
            LoaderView.remove();
            // No saved cards yet: open the add-card alert right away
            if (adapter.getItemCount() == 0) addClick.onClick(null);
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            LoaderView.remove();
            fail();
        }
    };

    OnClickListener addClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view argument is unused, which lets the empty-list case call this with null.
            addCardAlert = new AddCardAlert(MainActivity.self, getString(R.string.stripe_add_card), onCardSave);
            addCardAlert.setOnAlertDismissed(new JalsatraAlert.OnAlertDismissed() {
                @Override
                public void onDismissed() {
                    // Leaves the screen if the alert closes with still no cards.
                    if (adapter.getItemCount() == 0) MainActivity.self.getSupportFragmentManager().popBackStack();
                }
            });
        }
    };

    AddCardAlert.OnCardSave onCardSave = new AddCardAlert.OnCardSave() {
        @Override
        public void onCardSave(Card card) {
            // The alert closes before the request, and the card data travels only in the card
            // object.
            addCardAlert.dismiss();
            LoaderView.prepare(main(), main).alpha(0.5f).render();
            // The publishable key comes from the config entry stripe.key.
            Stripe stripe = new Stripe(MainActivity.self, Config.getParameter("stripe.key"));
            stripe.createSource(SourceParams.createCardParams(card), new SourceCallback() {
                @Override
                public void onSuccess(Source source) {
                    // Attaches the new source to the customer as type card; the result arrives in
                    // sourceRetrievalListener.
                    CustomerSession.getInstance().addCustomerSource(MainActivity.self, source.getId(), "card", sourceRetrievalListener);
                }

                @Override
                public void onError(Exception error) {
                    LoaderView.remove();
                    Toast.makeText(MainActivity.self, error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    CustomerSession.SourceRetrievalListener sourceRetrievalListener = new CustomerSession.SourceRetrievalListener() {
        @Override
        public void onSourceRetrieved(Source source) {
            // Reloads the customer so the new card appears; retrieveCurrentCustomer removes the
            // loader.
            refreshCustomer();
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            LoaderView.remove();
            Toast.makeText(MainActivity.self, errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    public void refreshCustomer() {
        // Re-initialises the session with JalsatraAPI as its ephemeral key provider, so the fetch
        // that follows gets the current customer.
        CustomerSession.initCustomerSession(new JalsatraAPI(getActivity()));
        CustomerSession.getInstance().retrieveCurrentCustomer(retrieveCurrentCustomer);
    }

    private void fail() {
        // Skips the back action and toast when the fragment is no longer attached.
        if (getActivity() == null) return;
        main().onBackPressed();
        Toast.makeText(main(), main().getString(R.string.payment_error), Toast.LENGTH_SHORT).show();
    }

    public RelativeLayout getMain() {
        return main;
    }
}
