/*
 * Profile editing screen: it fills the name and email from the stored logged user and sends the
 * name, old password and new password to the profile API on save. On success it stores the
 * returned name and navigates up. Failures become toasts chosen by the response's message. Email
 * is shown but never sent; tapping it only shows a toast.
 */
package com.jalsatra.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.ralvovio.framework.FD;
import com.ralvovio.framework.helpers.SubJson;
import com.jalsatra.R;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.models.User;

import org.json.JSONObject;

public class EditProfileFragment extends MainFragment {

    private EditText username, email, oldPassword, password;
    private User user;
    private RelativeLayout main;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.edit_profile_fragment, container, false);
        main = view.findViewById(R.id.main);
        username = view.findViewById(R.id.username);
        email = view.findViewById(R.id.email);
        oldPassword = view.findViewById(R.id.old_password);
        password = view.findViewById(R.id.password);
        // Default typeface plus an explicit password transformation keeps both password fields
        // masked while using the same font as the other fields.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        oldPassword.setTypeface(Typeface.DEFAULT);
        oldPassword.setTransformationMethod(new PasswordTransformationMethod());
        new Toolbar(getActivity(), view).title(R.string.menu_edit_profile).back();

        // Only screens not opened through showChild, which sets fromApp, mark fromBg and call
        // highlightLastBar.
        if (!fromApp) {
            MainFragment.fromBg = true;
            highlightLastBar();
        }

        user = User.getLogged();
        username.setText(user.getName());
        email.setText(user.getEmail());

        FD.view().click(view, onSave, R.id.save);
        email.setOnClickListener(onEmail);

        return view;
    }

    private OnClickListener onSave = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
            // Empty password fields are still sent as empty strings; the failure handler covers
            // the old_password_required reply.
            JalsatraAPI.profile(FD.json().build(
                new SubJson("name", username.getText().toString()),
                new SubJson("old_password", oldPassword.getText().toString()),
                new SubJson("password", password.getText().toString())
            ), response);
        }
    };

    private OnClickListener onEmail = view -> Toast.makeText(main(), R.string.email_not_editable, Toast.LENGTH_SHORT).show();

    private ResponseHandler response = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            // The name comes from the response, not the field; a missing key gives an empty string
            // through optString.
            user.setName(response.optString("name"));
            User.save(user);
            Toast.makeText(main(), R.string.profile_updated, Toast.LENGTH_SHORT).show();
            navigation().navigateUp();
            // Navigation happens first, and the loader is removed afterwards in either case.
            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            // A missing message reads as an empty string and falls through to unknown_error.
            String msg = response.optString("message");

            if ("wrong_old_password".equals(msg)) {
                Toast.makeText(main(), R.string.profile_edit_wrong_old_password, Toast.LENGTH_SHORT).show();
            } else if ("old_password_required".equals(msg)) {
                Toast.makeText(main(), R.string.profile_edit_old_password_required, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(main(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
}
