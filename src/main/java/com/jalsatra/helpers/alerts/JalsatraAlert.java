/*
 * Base for the app's dialogs. render inflates a shared frame with a title and close button, asks
 * the subclass for customView, adds that full-width into alertContent and shows an AlertDialog.
 * dialog and alertContent are set only inside render, so dismiss and anything that uses
 * alertContent need render to have run first. setClosable and setOnAlertDismissed must be called
 * before render or before a close tap, respectively, to take effect.
 */
package com.jalsatra.helpers.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvovio.framework.FD;
import com.jalsatra.R;

public abstract class JalsatraAlert {
    protected Context context;
    protected String title;
    protected final LayoutInflater layoutInflater;
    protected RelativeLayout alertContent;

    private AlertDialog dialog;
    private boolean closable = true;

    /**
     * A no-op default lets the close handler call it without a null check.
     */
    private OnAlertDismissed onAlertDismissed = () -> {};

    public JalsatraAlert(Context context, String title) {
        this.context = context;
        this.title = title;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setOnAlertDismissed(OnAlertDismissed onAlertDismissed) {
        this.onAlertDismissed = onAlertDismissed;
    }

    public void setClosable(boolean closable) {
        // Read only inside render, so changing it after the dialog is shown has no effect.
        this.closable = closable;
    }

    abstract View customView();

    protected void render()
    {
        View view = layoutInflater.inflate(R.layout.alert, null);
        TextView titleText = view.findViewById(R.id.title);
        alertContent = view.findViewById(R.id.alertContent);

        FD.view().click(
                view,
                clickListener,
                R.id.close);

        titleText.setText(title);
        // alertContent is assigned before customView is called, so a subclass's view setup can
        // refer to it.
        View custom = customView();
        custom.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        alertContent.addView(custom);

        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setCancelable(this.closable)
                .show();
    }

    public void dismiss()
    {
        // dialog is null until render runs.
        this.dialog.dismiss();
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The callback fires only for the close button, not when dismiss is called or the
            // dialog is cancelled.
            onAlertDismissed.onDismissed();
            dialog.dismiss();
        }
    };

    public interface OnAlertDismissed {
        void onDismissed();
    }

}
