/*
 * A dialog showing a message and one confirm button. The caller constructs it, optionally calls
 * button to set the label and callback, then calls show to render it. button must be called before
 * show, because customView reads buttonTitle and the click handler is bound at render time.
 * Confirming does not dismiss the dialog.
 */
package com.jalsatra.helpers.alerts;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvovio.framework.FD;
import com.jalsatra.R;

public class ConfirmAlert extends JalsatraAlert {
    private OnConfirmation onConfirm;
    /**
     * Assigned only inside customView, so subclasses can use it only after render.
     */
    protected TextView textView;

    private final String text;
    private String buttonTitle;

    public ConfirmAlert(Context context, String title, String text) {
        super(context, title);

        this.text = text;
    }

    public ConfirmAlert button(String buttonTitle, OnConfirmation onConfirm) {
        this.buttonTitle = buttonTitle;
        this.onConfirm = onConfirm;

        return this;
    }

    public void show()
    {
        this.render();
    }

    @Override
    protected View customView() {
        View view = layoutInflater.inflate(R.layout.alert_confirm, null);
        textView = view.findViewById(R.id.text);
        Button confirmButton = view.findViewById(R.id.confirm);

        textView.setText(text);
        // Without a call to button, the layout's own label stays.
        if(buttonTitle != null) {
            confirmButton.setText(buttonTitle);
        }

        FD.view().click(view, confirmClick, R.id.confirm);

        return view;
    }

    private View.OnClickListener confirmClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When no callback was given, tapping confirm does nothing.
            if(onConfirm != null) {
                onConfirm.onConfirm();
            }
        }
    };

    public interface OnConfirmation {
        void onConfirm();
    }
}
