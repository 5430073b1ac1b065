/*
 * Runs the sign-up form for name, email and password, with a terms text whose links can be tapped.
 * registerClick checks every field, shows a loader, waits for the Firebase instance ID and then
 * sends the form, an optional fcm_token and an optional referrer through JalsatraAPI.register. On
 * success the reply's keys and user are saved, the main screen opens and the referrer is set to
 * null. On failure handleRegistrationError chooses a toast text from the server's error codes.
 */
package com.jalsatra.fragments.auth;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ralvovio.framework.FD;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.RequestParams;
import com.jalsatra.R;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.models.User;

import org.json.JSONObject;

public class RegisterFragment extends Fragment {
    private EditText usernameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    private TextView terms;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_fragment, container, false);

        usernameEditText = view.findViewById(R.id.username);
        emailEditText = view.findViewById(R.id.email);
        passwordEditText = view.findViewById(R.id.password);
        terms = view.findViewById(R.id.privacy_text);

        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());
        // LinkMovementMethod makes link spans in the terms text respond to taps; without it they
        // would show but not open.
        terms.setMovementMethod(LinkMovementMethod.getInstance());

        FD.view().click(view, registerClick, R.id.registerButton);
        FD.view().click(view, backClick, R.id.back);

        return view;
    }

    View.OnClickListener registerClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty field ends the click here, with no loader shown and no request sent.
            if(!valid()) return;

            RelativeLayout layout = (RelativeLayout) FD.view(getActivity()).get(R.id.main);
            LoaderView.prepare(getActivity(), layout).alpha(0.5f).render();

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    RequestParams params = new RequestParams();
                    params.put("name", usernameEditText.getText().toString());
                    params.put("email", emailEditText.getText().toString());
                    params.put("password", passwordEditText.getText().toString());

                    if (task.isSuccessful() && task.getResult() != null) {
                        params.put("fcm_token", task.getResult().getToken());
                    }

                    // The referrer is sent only when one is present; registerResponse sets it to
                    // null once sign-up succeeds.
                    String referrer = FD.prefs().get("referrer");
                    if(referrer != null) params.put("referrer", referrer);

                    JalsatraAPI.register(params, registerResponse);
                }
            });
        }
    };

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            getActivity().onBackPressed();
        }
    };

    ResponseHandler registerResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject json) {
            FD.prefs().set("privateKey", json.optString("private_key"));
            FD.prefs().set("publicKey", json.optString("public_key"));
            FD.prefs().set("cableToken", json.optString("cable_token"));

            User.save(new User(json));
            ((AuthActivity) getActivity()).goToMain();
            LoaderView.remove();

            // Cleared only on success, so a failed sign-up sends the same referrer again on the
            // next try.
            FD.prefs().set("referrer", (String) null);
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            // The loader is removed first, so it goes away even when the error text cannot be
            // chosen.
            handleRegistrationError(response);
        }
    };

    /**
     * Fields are checked in the order name, email, password, and only the first empty one is
     * marked; text made of spaces counts as filled.
     */
    private boolean valid() {
        if (usernameEditText.getText().length() == 0) {
            usernameEditText.setError(getString(R.string.auth_empty));
            return false;
        }

        if (emailEditText.getText().length() == 0) {
            emailEditText.setError(getString(R.string.auth_empty));
            return false;
        }

        if (passwordEditText.getText().length() == 0) {
            passwordEditText.setError(getString(R.string.auth_empty));
            return false;
        }

        return true;
    }

    /**
     * Only the first code in message.email is read. For
     * {"message":{"email":["email_already_taken"]}} the taken-email text is shown, and for
     * "email_invalid" the invalid-email text. Any other code, a missing email key or a message
     * that is not an object falls through to unknown_error. In every case the server's "error"
     * string, when present, replaces the local text.
     */
    private void handleRegistrationError(JSONObject json) {
        JSONObject errors = json.optJSONObject("message");

        if (errors != null && errors.has("email")) {
            String code = errors.optJSONArray("email").optString(0);
            if (code.equals("email_already_taken")) {
                FD.toast(json.optString("error", getString(R.string.register_email_already_taken)));
                return;
            } else if (code.equals("email_invalid")) {
                FD.toast(json.optString("error", getString(R.string.register_email_invalid)));
                return;
            }
        }

        FD.toast(json.optString("error", getString(R.string.unknown_error)));
    }
}
