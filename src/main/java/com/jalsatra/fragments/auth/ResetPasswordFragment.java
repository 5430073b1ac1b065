/*
 * Runs the set-new-password form, which needs a reset token in its "token" argument. saveClick
 * checks that both fields are filled and match, shows a loader, and sends the token with both
 * passwords through JalsatraAPI.resetPassword. resetResponse goes back a screen and confirms with
 * a toast on success, or shows the server's error on failure.
 */
package com.jalsatra.fragments.auth;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralvovio.framework.FD;
import com.loopj.android.http.RequestParams;
import com.jalsatra.R;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;

import org.json.JSONObject;

public class ResetPasswordFragment extends Fragment {
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private String token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reset_password_fragment, container, false);

        passwordEditText = view.findViewById(R.id.password);
        confirmPasswordEditText = view.findViewById(R.id.confirm_password);

        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        confirmPasswordEditText.setTypeface(Typeface.DEFAULT);
        confirmPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());

        FD.view().click(view, saveClick, R.id.saveButton);
        FD.view().click(view, backClick, R.id.back);

        if(getArguments() != null) {
            token = getArguments().getString("token");
        }

        // With no token the screen asks to go back right away, yet still returns its view for this
        // call.
        if(token == null) getActivity().onBackPressed();

        return view;
    }

    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A failed check sets an error on one field and stops here, before the loader is
            // shown.
            if(!valid()) return;

            RelativeLayout layout = (RelativeLayout) FD.view(getActivity()).get(R.id.main);
            LoaderView.prepare(getActivity(), layout).alpha(0.5f).render();

            RequestParams params = new RequestParams();
            // The token from the arguments is sent as is; no new lookup happens on each save.
            params.put("token", token);
            params.put("password", passwordEditText.getText().toString());
            params.put("password_confirmation", confirmPasswordEditText.getText().toString());

            JalsatraAPI.resetPassword(params, resetResponse);
        }
    };

    View.OnClickListener backClick = view -> {
        getActivity().onBackPressed();
    };

    ResponseHandler resetResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject json) {
            // Pops back to the screen below, AuthFragment when pushed under the "reset" entry, and
            // then confirms with a toast; a screen already left only drops its loader.
            if (!isAdded()) {
                LoaderView.remove();
                return;
            }
            getActivity().onBackPressed();
            LoaderView.remove();
            FD.toast(getString(R.string.reset_password_success));
        }

        @Override
        public void onFailure(JSONObject response) {
            // The loader is removed before the isAdded check, so it is dropped even after the user
            // has left the screen.
            LoaderView.remove();
            if (!isAdded()) return;
            // The server's "error" text is shown when present, otherwise reset_password_problem.
            FD.toast(response.optString("error", getString(R.string.reset_password_problem)));
        }
    };

    /**
     * The confirm field is checked before the password field, and equality is checked last. With
     * "abc" and "abd" both fields pass the empty checks, and the mismatch error is set on the
     * confirm field.
     */
    private boolean valid() {
        if (confirmPasswordEditText.getText().length() == 0) {
            confirmPasswordEditText.setError(getString(R.string.auth_empty));
            return false;
        }

        if (passwordEditText.getText().length() == 0) {
            passwordEditText.setError(getString(R.string.auth_empty));
            return false;
        }

        if (!confirmPasswordEditText.getText().toString().equals(passwordEditText.getText().toString())) {
            confirmPasswordEditText.setError(getString(R.string.password_not_same));
            return false;
        }

        return true;
    }
}
