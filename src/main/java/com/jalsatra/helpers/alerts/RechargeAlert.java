/*
 * A confirm dialog that asks the user to buy coins. Its single button closes the dialog, runs an
 * optional caller callback, and then opens the plans screen in the main content area with a
 * back-stack entry.
 */
package com.jalsatra.helpers.alerts;

import android.content.Context;
import android.view.View;

import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.fragments.PlansFragment;

public class RechargeAlert extends ConfirmAlert {

    /**
     * Optional; set through confirm and run before the plans screen opens, so the caller can close
     * its own dialog first.
     */
    private OnConfirmation onConfirmation;

    public RechargeAlert(Context context) {
        super(context,
                context.getString(R.string.recharge_title),
                context.getString(R.string.recharge_content));

        button(context.getString(R.string.recharge_coins),
                new ConfirmAlert.OnConfirmation() {
                    @Override
                    public void onConfirm() {
                        dismiss();

                        if(onConfirmation != null){
                            onConfirmation.onConfirm();
                        }

                        PlansFragment plansFragment = new PlansFragment();
                        // Opened as a replacement in the content area under back-stack name
                        // "plans", so pressing back returns to the previous screen.
                        plansFragment.deepStack = true;

                        MainActivity.self.getSupportFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(
                                        R.animator.enter,
                                        R.animator.exit,
                                        R.animator.enter_pop,
                                        R.animator.exit_pop)
                                .replace(R.id.content, plansFragment)
                                .addToBackStack("plans")
                                .commit();
                    }
                });
    }

    /**
     * Returns this so callers can chain it, as in new
     * RechargeAlert(context).confirm(callback).show().
     */
    public RechargeAlert confirm(ConfirmAlert.OnConfirmation confirmation){
        this.onConfirmation = confirmation;

        return this;
    }

    @Override
    protected View customView() {
        View layout = super.customView();
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        return layout;
    }
}
