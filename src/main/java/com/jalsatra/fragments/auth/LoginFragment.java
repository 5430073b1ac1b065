/*
 * Runs the email and password sign-in form. loginClick checks that both fields are filled, shows a
 * loader, waits for the Firebase instance ID and then sends the credentials through
 * JalsatraAPI.login. loginResponse saves the user and goes to the main screen on success, or shows
 * a toast on failure. The form also has a back button and a forgot-password link that opens
 * ForgotAlert.
 */
package com.jalsatra.fragments.auth;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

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
import com.jalsatra.helpers.alerts.ForgotAlert;
import com.jalsatra.models.User;

import org.json.JSONObject;

public class LoginFragment extends Fragment {
    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container, false);

        emailEditText = view.findViewById(R.id.email);
        passwordEditText = view.findViewById(R.id.password);

        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        FD.view().click(view, loginClick, R.id.loginButton);
        FD.view().click(view, backClick, R.id.back);
        FD.view().click(view, forgotClick, R.id.forgot);

        return view;
    }

    View.OnClickListener loginClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty field stops the click before the loader or any request; valid has already
            // set the error on that field.
            if(!valid()) return;

            RelativeLayout layout = (RelativeLayout) FD.view(getActivity()).get(R.id.main);
            LoaderView.prepare(getActivity(), layout).alpha(0.5f).render();

            // The fields are read when the ID task completes, not at click time, so any edit made
            // while the loader is up is what gets sent.
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    RequestParams params = new RequestParams();
                    params.put("email", emailEditText.getText().toString());
                    params.put("password", passwordEditText.getText().toString());

                    // fcm_token is optional: a failed lookup or a null result still sends the
                    // login, just without it.
                    if (task.isSuccessful() && task.getResult() != null) {
                        params.put("fcm_token", task.getResult().getToken());
                    }
                    JalsatraAPI.login(params, loginResponse);
                }
            });
        }
    };

    View.OnClickListener forgotClick = view -> new ForgotAlert(getContext()).show();

    View.OnClickListener backClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Goes back through the activity, which with AuthFragment's "login" entry on the stack
            // returns to the landing screen.
            getActivity().onBackPressed();
        }
    };

    ResponseHandler loginResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject json) {
            FD.prefs().set("privateKey", json.optString("private_key"));
            FD.prefs().set("publicKey", json.optString("public_key"));
            FD.prefs().set("cableToken", json.optString("cable_token"));

            User.save(new User(json));
            // A form left while the request ran stays left; the user is signed in for the next start.
            if (getActivity() != null) ((AuthActivity) getActivity()).goToMain();
            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject json) {
            // The loader is removed before the isAdded check, so it is also dropped for a form the
            // user has already left.
            LoaderView.remove();
            Log.i("aa", json.toString());
            if (!isAdded()) return;

            // The message code picks only the fallback text, because the server's "error" string
            // is shown whenever it exists. {"message":"wrong_credentials"} shows
            // R.string.wrong_credentials, while {"message":"x","error":"Blocked"} shows "Blocked".
            if(json.optString("message").equals("wrong_credentials")) {
                FD.toast(json.optString("error", getString(R.string.wrong_credentials)));
            } else {
                FD.toast(json.optString("error", getString(R.string.unknown_error)));
            }
        }
    };

    /**
     * Checks email first, then password, so only the first empty field gets an error. A value made
     * only of spaces has a nonzero length and passes.
     */
    private boolean valid() {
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
}
