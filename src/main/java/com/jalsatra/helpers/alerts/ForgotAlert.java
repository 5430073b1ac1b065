/*
 * A password-reset dialog that collects an email and sends it through JalsatraAPI.forgot under a
 * loader overlay. Success and handled failure both remove the loader, show the same success toast
 * and close the dialog. Call show after constructing it, because sendClick draws on alertContent,
 * which only the base render sets.
 */
package com.jalsatra.helpers.alerts;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ralvovio.framework.FD;
import com.loopj.android.http.RequestParams;
import com.jalsatra.R;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;

import org.json.JSONObject;

public class ForgotAlert extends JalsatraAlert {
    private OnConfirmation onConfirm;

    private final String text;
    private EditText emailField;

    public ForgotAlert(Context context) {
        super(context, context.getString(R.string.forgot_password));
        this.text = "AAA";
    }

    public void show()
    {
        this.render();
    }

    @Override
    protected View customView() {
        View view = layoutInflater.inflate(R.layout.alert_forgot_password, null);
        emailField = view.findViewById(R.id.emailField);

        FD.view().click(view, sendClick, R.id.send);

        return view;
    }

    private final View.OnClickListener cancelClick = view -> dismiss();

    private final View.OnClickListener sendClick = view -> {
        // The empty check uses the untrimmed text, and trimming happens only afterwards when the
        // value is read.
        if (emailField.getText().toString().length() == 0) {
            Toast.makeText(this.context, R.string.auth_empty, Toast.LENGTH_SHORT).show();

            return;
        }

        String email = emailField.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.put("email", email);

        // The loader covers alertContent at 70% opacity until a response arrives.
        LoaderView.prepare(context, alertContent)
                .alpha(0.7f)
                .render();

        JalsatraAPI.forgot(params, new ResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // The loader is removed before the toast and dismiss, so it never outlives the
                // dialog.
                LoaderView.remove();
                Toast.makeText(context, R.string.forgot_password_success, Toast.LENGTH_SHORT).show();
                dismiss();
            }

            @Override
            public void onFailure(JSONObject errorResponse) {

            }

            // Failures repeat the success branch exactly, so the user sees the same message
            // whatever the server returns.
            @Override
            public boolean handleFailure(JSONObject response) {
                LoaderView.remove();
                Toast.makeText(context, R.string.forgot_password_success, Toast.LENGTH_SHORT).show();
                dismiss();

                return true;
            }
        });
    };

    public interface OnConfirmation {
        void onConfirm();
    }
}
