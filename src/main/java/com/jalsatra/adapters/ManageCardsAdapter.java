/*
 * Lists a Stripe customer's saved payment sources as card rows, converting each one to a Card with
 * StripeCardHelper. State is shared through static fields of BuyPlanFragment. Tapping a row stores
 * that source and its Card there as the selection and pops the back stack, and the selected source
 * shows a checkmark instead of a trash icon. Tapping the trash asks for confirmation, shows a
 * loader over the fragment's main view and deletes the source through CustomerSession. On success
 * the fragment refreshes the customer; on error the loader is removed and the message toasted.
 * setData replaces the list without notifying, so the caller must refresh the view.
 */
package com.jalsatra.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.fragments.BuyPlanFragment;
import com.jalsatra.fragments.ManageCardsFragment;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.StripeCardHelper;
import com.jalsatra.helpers.alerts.ConfirmAlert;
import com.stripe.android.CustomerSession;
import com.stripe.android.model.Card;
import com.stripe.android.model.Customer;
import com.stripe.android.model.CustomerSource;
import com.stripe.android.model.Source;
import com.stripe.android.model.StripePaymentSource;

import java.util.ArrayList;
import java.util.List;

public class ManageCardsAdapter extends RecyclerView.Adapter<ManageCardsAdapter.ViewHolder> {

    /**
     * Starts empty, so getItemCount returns zero until setData is called.
     */
    private List<CustomerSource> data = new ArrayList<>();
    private String defaultSourceId = "";
    private ManageCardsFragment manageCardsFragment;

    public ManageCardsAdapter(ManageCardsFragment manageCardsFragment) {
        this.manageCardsFragment = manageCardsFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.source_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {

        CustomerSource sourceItem = data.get(position);

        Card cardData = StripeCardHelper.convert(sourceItem);

        // Example: brand "Visa" and last4 "4242" give "Visa   **** **** **** 4242". The same
        // format is rebuilt in iconClick for the confirmation text.
        String title = cardData.getBrand() + "   **** **** **** " + cardData.getLast4();

        viewHolder.text.setText(title);
        // Only the source currently chosen in BuyPlanFragment gets the checkmark. Every other row
        // gets the trash icon, whose tap starts removal.
        viewHolder.icon.setImageResource(isSelectedMethod(sourceItem) ? R.drawable.ic_checkmark_white : R.drawable.ic_trash_alt);

        viewHolder.view.setTag(sourceItem);
        // The source is tagged on both the row and the icon because each has its own shared
        // listener that reads it back from the tag.
        viewHolder.icon.setTag(sourceItem);

        viewHolder.icon.setOnClickListener(iconClick);
        viewHolder.view.setOnClickListener(itemClick);
    }

    private boolean isSelectedMethod(StripePaymentSource item) {
        // Matches by id against the static selection, and returns false when nothing has been
        // selected yet.
        return BuyPlanFragment.selectedSource != null && item.getId().equals(BuyPlanFragment.selectedSource.getId());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    View.OnClickListener itemClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            CustomerSource sourceItem = (CustomerSource) view.getTag();
            BuyPlanFragment.selectedCard = StripeCardHelper.convert(sourceItem);
            BuyPlanFragment.selectedSource = sourceItem;
            // Pops the current screen off the back stack; the choice stays in BuyPlanFragment's
            // static fields.
            MainActivity.self.getSupportFragmentManager().popBackStack();
        }
    };

    View.OnClickListener iconClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final CustomerSource item = (CustomerSource) view.getTag();

            // The selected card cannot be removed, because tapping its checkmark does nothing.
            if (isSelectedMethod(item)) return;

            Card cardData = StripeCardHelper.convert(item);

            String title = cardData.getBrand() + "   **** **** **** " + cardData.getLast4();
            final ConfirmAlert alert = new ConfirmAlert(MainActivity.self, MainActivity.self.getString(R.string.removing_card), MainActivity.self.getString(R.string.removing_card_content, title));

            alert.button(MainActivity.self.getString(R.string.yes), new ConfirmAlert.OnConfirmation() {
                @Override
                public void onConfirm() {
                    alert.dismiss();

                    // The loader is rendered before the delete request. onError removes it, but
                    // onSourceRetrieved does not remove it itself; it only calls refreshCustomer.
                    LoaderView.prepare(MainActivity.self, manageCardsFragment.getMain()).alpha(0.5F).render();
                    CustomerSession.getInstance().deleteCustomerSource(MainActivity.self, item.getId(),
                        sourceRetrievalListener);

                }
            });
            alert.show();
        }
    };

    CustomerSession.SourceRetrievalListener sourceRetrievalListener = new CustomerSession.SourceRetrievalListener() {

        @Override
        public void onSourceRetrieved(Source source) {
            manageCardsFragment.refreshCustomer();
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            LoaderView.remove();
            Toast.makeText(MainActivity.self, errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Replaces both the source list and the default id, and does not notify the adapter.
     */
    public void setData(Customer customer) {
        data = customer.getSources();
        defaultSourceId = customer.getDefaultSource();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View view;

        private final TextView text;
        private final ImageView icon;

        public ViewHolder(View itemView) {
            super(itemView);

            view = itemView;

            text = view.findViewById(R.id.text);
            icon = view.findViewById(R.id.icon);
        }
    }
}
