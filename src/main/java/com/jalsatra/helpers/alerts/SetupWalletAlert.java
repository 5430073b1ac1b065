/*
 * A dialog that cannot be closed and asks for a wallet value, giving it to an OnSave callback. It
 * can be built complete through the four-argument constructor, or through the one-argument
 * constructor followed by setOnSave and render(title, text). customView builds the input layout
 * during render.
 */
package com.jalsatra.helpers.alerts;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvovio.framework.FD;
import com.jalsatra.R;

public class SetupWalletAlert extends JalsatraAlert {
    private EditText input;
    private String text;
    private OnSave onSave;
    private TextView messageView;
    private String error;
    private TextView errorView;

    /**
     * Blocks an empty entry by showing the wallet error and keeping the dialog open.
     * Whitespace-only text counts as non-empty and passes.
     */
    private View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(input.getText().toString().length() == 0){
                errorView.setText(R.string.wallet_error);
                errorView.setVisibility(View.VISIBLE);
                return;
            }

            dismiss();
            // onSave has to be set before the user can save, since it is called directly here.
            onSave.onSave(input.getText().toString());
        }
    };

    public SetupWalletAlert(Context context) {
        super(context, null);
    }

    /**
     * Second half of the one-argument construction path: it sets the title and prefill text, then
     * builds the dialog.
     */
    public SetupWalletAlert render(String title, String text) {
        this.text = text;
        this.title = title;
        setClosable(false);
        render();

        return this;
    }

    public SetupWalletAlert(
            Context context,
            String title,
            String text,
            OnSave onSave
    ) {
        super(context, title);
        this.text = text;
        this.onSave = onSave;
        setClosable(false);
        render();
    }

    @Override
    protected View customView() {
        View layout = layoutInflater.inflate(R.layout.alert_input, null);

        input = layout.findViewById(R.id.input);
        errorView = layout.findViewById(R.id.error);
        messageView = layout.findViewById(R.id.message);
        messageView.setText(R.string.setup_wallet_message);

        // Only a message set through setError before rendering is shown here; a later call does
        // not update a dialog already built.
        if (error != null) errorView.setText(error);

        input.setText(text);

        FD.view().click(layout, saveClick, R.id.save);

        return layout;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setOnSave(OnSave onSave) {
        this.onSave = onSave;
    }

    public interface OnSave {
        void onSave(String wallet);
    }
}
