/*
 * Fragment that pays for one plan through a Stripe PaymentSession. onCreateView binds the views,
 * starts a CustomerSession backed by JalsatraAPI, sets up the payment session and the plan text,
 * and shows any card already chosen. The pay button stays disabled until setupSource gets a card.
 * Cards are picked in ManageCardsFragment, shown as a child, and a back-stack listener refreshes
 * the card row on return. Paying calls the charge endpoint with the plan and source ids, and
 * chargeResult leaves the screen on success.
 */
package com.jalsatra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.StripeCardHelper;
import com.jalsatra.models.Plan;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentCompletionProvider;
import com.stripe.android.PaymentResultListener;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.model.Card;
import com.stripe.android.model.Customer;
import com.stripe.android.model.StripePaymentSource;
import com.thekhaeng.pushdownanim.PushDownAnim;

import org.json.JSONObject;

public class BuyPlanFragment extends MainFragment {

    public static final int REQUEST_PAYMENT_METHOD = 3003;

    /**
     * Static, so a chosen card outlives this fragment instance and shows again in the next one;
     * onCustomerRetrieved fills it only while it is still null.
     */
    public static Card selectedCard;

    private RelativeLayout main;
    private TextView title, addons;
    private ConstraintLayout paymentMethod;
    private Button payButton;
    private ImageView sourceIcon;
    private TextView sourceText;
    private PaymentSession mPaymentSession;

    /**
     * Must be set through setPlan before the view is created, because setupPlan reads it once in
     * onCreateView and leaves the labels untouched when it is null.
     */
    private Plan plan;

    public BuyPlanFragment(){

    }

    /**
     * Source paired with selectedCard; payClick sends its id as stripe_id, so a payment needs it
     * set.
     */
    public static StripePaymentSource selectedSource;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.buy_plan_fragment, container, false);

        main = view.findViewById(R.id.main);
        title = view.findViewById(R.id.title);
        addons = view.findViewById(R.id.addons);
        paymentMethod = view.findViewById(R.id.paymentMethod);
        payButton = view.findViewById(R.id.payButton);
        sourceIcon = view.findViewById(R.id.sourceIcon);
        sourceText = view.findViewById(R.id.sourceText);

        // Disabled until setupSource receives a non-null card.
        payButton(false);

        // Must come before setupPaymentSession, whose data-changed callback reads
        // CustomerSession.getInstance().
        CustomerSession.initCustomerSession(new JalsatraAPI(getActivity()));

        FD.view().click(payButton, payClick);
        FD.view().click(paymentMethod, paymentMethodClick);

        PushDownAnim.setPushDownAnimTo(payButton, paymentMethod);

        setupPaymentSession();
        setupPlan();

        if(selectedCard != null)
            setupSource(selectedCard);

        // ManageCardsFragment opens over the tabs and this view stays as it was: back from it, the card chosen there shows.
        requireActivity().getSupportFragmentManager().addOnBackStackChangedListener(cardChosen);

        return view;

    }

    /**
     * Runs on every back-stack change. While any fragment sits in R.id.content the card screen is
     * still open, so it waits; once content is empty the card row is refreshed from selectedCard.
     */
    private final FragmentManager.OnBackStackChangedListener cardChosen = () -> {
        if (requireActivity().getSupportFragmentManager().findFragmentById(R.id.content) != null) return;
        // Back on this view as it was, so PlansFragment has nothing to restore.
        PlansFragment.lastSubFragment = null;
        if (selectedCard != null) setupSource(selectedCard);
    };

    @Override
    public void onDestroyView() {
        // Removed because the listener calls requireActivity, which throws once the fragment is
        // detached, and onCreateView adds it again each time the view is rebuilt.
        requireActivity().getSupportFragmentManager().removeOnBackStackChangedListener(cardChosen);
        super.onDestroyView();
    }

    private void setupSource(Card source){

        // A null card resets the row to the add-payment prompt but leaves the pay button as it
        // was.
        if(source == null){
            sourceText.setText(R.string.payment_method_add);
            sourceIcon.setImageResource(R.drawable.ic_plus_small);
            return;
        }

        // Shows the brand followed by three masked groups and the last four digits.
        sourceText.setText(source.getBrand() + "   **** **** **** " + source.getLast4());
        sourceIcon.setImageResource(R.drawable.chevron_right);

        payButton(true);

    }

    private void setupPlan(){

        if(plan == null)
            return;

        title.setText(plan.getTitle(getActivity()));

        addons.setText(plan.getAddons(getActivity()));
        addons.setVisibility(plan.hasAddons()? View.VISIBLE : View.GONE);

    }

    public void setPlan(Plan plan){
        this.plan = plan;
    }

    View.OnClickListener payClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            mPaymentSession.completePayment(new PaymentCompletionProvider() {
                @Override
                public void completePayment(PaymentSessionData data, PaymentResultListener listener) {

                    JSONObject param = new JSONObject();

                    try {
                        // plan and selectedSource must be set by now; a JSON error is only
                        // printed, and the request still goes out.
                        param.put("plan_id", plan.getId());
                        param.put("stripe_id", selectedSource.getId());
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    JalsatraAPI.charge(param, chargeResult);

                    LoaderView
                        .prepare(getActivity(), main)
                        .alpha(.5f)
                        .render();

                }
            });

        }
    };

    View.OnClickListener paymentMethodClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored for PlansFragment to restore; cardChosen clears it once the card screen
            // closes.
            showChild(new ManageCardsFragment());
            PlansFragment.lastSubFragment = BuyPlanFragment.this;
        }
    };

    ResponseHandler chargeResult = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject object) {

            LoaderView.remove();

            // The screen is left only on success. On failure the user stays here and can pay
            // again. A screen the user has already left has nothing to pop.
            if (getFragmentManager() != null) getFragmentManager().popBackStack();

            Toast.makeText(main(), main().getString(R.string.payment_success), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onFailure(JSONObject object) {
            Toast.makeText(main(), main().getString(R.string.payment_error), Toast.LENGTH_SHORT).show();
            LoaderView.remove();
        }
    };

    private void payButton(boolean enable){

        payButton.setEnabled(enable);
        payButton.setAlpha(enable ? 1.0f : .5f);

    }

    private void setupPaymentSession(){

        // Built on MainActivity.self rather than this fragment's activity, and rebuilt by
        // onActivityResult.
        mPaymentSession = new PaymentSession(MainActivity.self);
        mPaymentSession.init(new PaymentSession.PaymentSessionListener() {
            @Override
            public void onCommunicatingStateChanged(boolean isCommunicating) {

                if (isCommunicating) {

                    LoaderView
                            .prepare(main(), main)
                            .alpha(.5f)
                            .render();

                } else {

                    LoaderView.remove();

                }

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

                Log.i("ERROR", errorMessage);

                fail();

            }

            @Override
            public void onPaymentSessionDataChanged(PaymentSessionData data) {

                Log.i("STRIPE", "onPaymentSessionDataChanged " + mPaymentSession);

                // Each data change fetches the customer so the session's selected payment method
                // id can be matched to a card.
                CustomerSession.getInstance().retrieveCurrentCustomer(retrieveCurrentCustomer);

            }
        }, new PaymentSessionConfig.Builder()
            .build());

    }

    private CustomerSession.CustomerRetrievalListener retrieveCurrentCustomer = new CustomerSession.CustomerRetrievalListener() {
        @Override
        public void onCustomerRetrieved(Customer customer) {

            // A card already chosen takes precedence over the session's selection.
            if(selectedCard != null)
                return;

            // The id from the session data is looked up among the customer's sources; only when
            // that source converts to a Card are both static selections set.
            String id = mPaymentSession.getPaymentSessionData().getSelectedPaymentMethodId();
            Card card = StripeCardHelper.convert(customer.getSourceById(id));

            if(card != null) {
                selectedSource = customer.getSourceById(id);
                selectedCard = card;
                setupSource(selectedCard);
            }

        }

        @Override
        public void onError(int errorCode, String errorMessage) {

            fail();

        }
    };

    /**
     * Guards on getActivity because callbacks may arrive after the fragment is detached; otherwise
     * it backs out of the screen and shows the payment error.
     */
    private void fail(){

        if(getActivity() != null) {

            main().onBackPressed();

            Toast.makeText(main(), main().getString(R.string.payment_error), Toast.LENGTH_SHORT).show();

        }

    }

    @Override
    public void onActivityResult(int requestCode, int requestResult, Intent data) {

        // Every activity result, whatever its request code, rebuilds the payment session with a
        // fresh listener.
        setupPaymentSession();

    }


    public void updateVotes(){
    }



}
