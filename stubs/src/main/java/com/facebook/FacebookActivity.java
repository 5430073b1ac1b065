// Stand-in for Facebook's sign-in and share screens (Facebook can't be reached here). It holds the
// one stand-in account: started for a sign-in it grants the asked permissions that the account
// allows and returns its token; started for a share it returns the new post's id. Either way it
// answers at once with RESULT_OK, as the system hands back the result of a finished activity.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookActivity extends Activity {
    public static final String ACTION_LOGIN = "com.facebook.standin.LOGIN";
    public static final String ACTION_SHARE = "com.facebook.standin.SHARE";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_POST_ID = "post_id";

    /** The stand-in account. */
    static final String ACCOUNT_ID = "1000000000000001";
    static final String ACCOUNT_NAME = "Stand-in Facebook User";
    static final String ACCOUNT_EMAIL = "facebook.user@example.com";
    static final String ACCOUNT_TOKEN = "standin-facebook-token";
    static final List<String> ACCOUNT_PERMISSIONS = Arrays.asList("public_profile", "email");

    private static int posts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        if (ACTION_LOGIN.equals(request.getAction())) {
            ArrayList<String> granted = new ArrayList<>();
            List<String> asked = request.getStringArrayListExtra(EXTRA_PERMISSIONS);
            for (String permission : asked == null ? new ArrayList<String>() : asked) {
                if (ACCOUNT_PERMISSIONS.contains(permission)) granted.add(permission);
            }
            result.putExtra(EXTRA_TOKEN, ACCOUNT_TOKEN);
            result.putExtra(EXTRA_USER_ID, ACCOUNT_ID);
            result.putStringArrayListExtra(EXTRA_PERMISSIONS, granted);
        } else if (ACTION_SHARE.equals(request.getAction()) && request.getStringExtra(EXTRA_URL) != null) {
            result.putExtra(EXTRA_POST_ID, ACCOUNT_ID + "_" + (++posts));
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
