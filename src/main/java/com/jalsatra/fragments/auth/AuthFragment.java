/*
 * Runs the sign-in landing screen: a four-page ViewPager of slides with a row of dot indicators,
 * plus buttons that open the register screen, open the login screen or start a Facebook sign-in.
 * onCreateView builds the pager invisible, moves it to page 3, then 500 ms later back to page 0
 * while fading pager and dots in, and starts a self-rescheduling auto-advance; every one of these
 * runs on the slides handler, which onDestroyView clears. A reset token passed in the arguments is
 * read in onCreate and opens ResetPasswordFragment once, in onViewCreated. The Facebook path
 * chains the SDK login, a Graph "me" request, a Firebase instance ID lookup and
 * JalsatraAPI.facebook, whose handler saves the user and moves on to the main screen.
 */
package com.jalsatra.fragments.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralvovio.framework.FD;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.loopj.android.http.RequestParams;
import com.jalsatra.R;
import com.jalsatra.activities.AuthActivity;
import com.jalsatra.adapters.AuthSlidePagerAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.models.User;

import java.util.Arrays;

import org.json.JSONObject;

public class AuthFragment extends Fragment {
    /**
     * Set in facebookCallback.onSuccess and read later by the nested Graph and Firebase callbacks
     * when they build the request.
     */
    private AccessToken accessToken;
    /**
     * Replaced on every Facebook button click; onActivityResult hands login results to whichever
     * instance was made last.
     */
    private CallbackManager callbackManager;
    private ViewPager viewPager;
    private LinearLayout dots;
    /**
     * Read once in onCreate and set to null after the reset screen is pushed. When the view is
     * built again, for example on return from the back stack, onViewCreated then finds null and
     * does not push the reset screen a second time.
     */
    private String token;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are optional; without them token stays null and the reset screen is never
        // opened.
        if(getArguments() != null) {
            token = getArguments().getString("token");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.auth_fragment, container, false);

        viewPager = view.findViewById(R.id.viewPager);
        dots = view.findViewById(R.id.dots);

        // The cast requires the host activity to be an AuthActivity. The adapter gets the
        // activity's fragment manager, not this fragment's child manager.
        AuthSlidePagerAdapter pagerAdapter = new AuthSlidePagerAdapter(getActivity(), ((AuthActivity) getActivity()).getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Pager and dots start fully transparent and stay so until the delayed runnable below
        // fades them to alpha 1.
        viewPager.setAlpha(0.0f);
        dots.setAlpha(0.0f);

        // view.post defers the page moves until the view has been attached to the window.
        view.post(new Runnable() {
            @Override
            public void run() {
                // Index 3 is the last page when there are four, the count that setupDots and
                // moveSlides both assume; the runnable below returns to 0 after 500 ms.
                viewPager.setCurrentItem(3, true);

                slides.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return; //stron mogła być niedostępna
                        // Any exception thrown here is printed and swallowed, so the pager and
                        // dots can stay transparent.
                        try {
                            viewPager.setCurrentItem(0, true);
                            viewPager.animate().alpha(1.0f).start();
                            dots.animate().alpha(1.0f).start();
                            // The listener is attached only after the return to page 0, so the
                            // jump to page 3 and back never changes the dots, and dot 0 keeps the
                            // highlight that setupDots gave it.
                            viewPager.addOnPageChangeListener(viewPagerListener);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }
        });

        // The first auto-advance fires at 8500 ms, which is 8 s after the 500 ms intro. moveSlides
        // then schedules itself every 8000 ms, until onDestroyView stops the chain.
        slides.postDelayed(() -> moveSlides(), 8500);
        // Runs while the fragment is attached, since it reads the activity and the resources.
        setupDots();

        // The three listeners are field initialisers, so they already exist when the buttons are
        // bound here.
        FD.view().click(view, registerClick, R.id.registerButton);
        FD.view().click(view, facebookClick, R.id.facebookButton);
        FD.view().click(view, loginClick, R.id.loginButton);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token matches every pending callback and message, so this single call drops the
        // 500 ms runnable, the 8500 ms first advance and any moveSlides already queued.
        slides.removeCallbacksAndMessages(null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A token pushes the reset screen into the parent's R.id.content container. The "reset"
        // back-stack entry makes Back return to this screen, with the same animation pair used for
        // the pop.
        if(token != null) {
            Bundle bundle = new Bundle();
            bundle.putString("token", token);

            ResetPasswordFragment fragment = new ResetPasswordFragment();
            fragment.setArguments(bundle);

            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.setCustomAnimations(R.animator.auth_enter, R.animator.auth_exit, R.animator.auth_enter, R.animator.auth_exit);
            fragmentTransaction.replace(R.id.content, fragment);
            fragmentTransaction.addToBackStack("reset");
            fragmentTransaction.commit();

            token = null;
        }
    }

    /**
     * Rebuilds the dot row from nothing; removeAllViews comes first so that a second call does not
     * append four more dots.
     */
    private void setupDots() {
        dots.removeAllViews();
        LayoutInflater partialViewInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        int dotSize = (int) getResources().getDimension(R.dimen.dot_size);

        // The count of four must match the pager's pages and the count in moveSlides, or
        // onPageSelected will highlight the wrong dot or none at all.
        for (int i = 0; i < 4; i++) {
            // Inflating with a null parent drops the layout_ attributes of the dot's root view, so
            // size and margins are set in code below.
            View dot = partialViewInflater.inflate(R.layout.dot, null);
            dot.setAlpha(i == 0 ? 1.0f : 0.5f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            // Each side gets a quarter of the dot size; with a 16 px dot that is 4 px per side, so
            // two neighbouring dots sit 8 px apart.
            lp.leftMargin = dotSize / 4;
            lp.rightMargin = dotSize / 4;
            dot.setLayoutParams(lp);
            dots.addView(dot);
        }
    }

    /**
     * Only onPageSelected does work: the dot whose index equals the page goes to alpha 1 and every
     * other dot to 0.5. For page 2, dot 2 is bright and dots 0, 1 and 3 are dimmed; a position
     * with no matching dot leaves all four dimmed.
     */
    ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            for (int i = 0; i < dots.getChildCount(); i++) {
                dots.getChildAt(i).setAlpha(i == position ? 1.0f : 0.5f);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    /** Runs the intro and the slides' chain; onDestroyView ends both with the view. */
    private final Handler slides = new Handler(Looper.getMainLooper());

    /**
     * Advances one page, wrapping after the last: 3 + 1 = 4 >= 4, so it goes to 0. It then
     * schedules itself again in 8 s. The chain ends once the fragment has no activity or view, or
     * if anything in the try block throws, because no new call is scheduled in any case.
     */
    private void moveSlides() {
        if (getActivity() == null) return; //stron mogła być niedostępna
        if (viewPager == null) return;
        try {
            int current = viewPager.getCurrentItem();
            // Must equal the number of dots and pages, since it decides where the wrap back to 0
            // happens.
            int count = 4;
            current++;
            if (current >= count) {
                current = 0;
            }
            viewPager.setCurrentItem(current, true);
            slides.postDelayed(new Runnable() {
                @Override
                public void run() {
                    moveSlides();
                }
            }, 8000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces this screen in the parent's R.id.content container with the register form; the
     * "register" back-stack entry lets Back return here. The third and fourth animator arguments
     * are used for that pop.
     */
    View.OnClickListener registerClick = view -> {
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.animator.auth_enter, R.animator.auth_exit, R.animator.auth_enter, R.animator.auth_exit);
        fragmentTransaction.replace(R.id.content, new RegisterFragment());
        fragmentTransaction.addToBackStack("register");
        fragmentTransaction.commit();
    };

    /**
     * Same transaction as registerClick, but it opens LoginFragment under the "login" back-stack
     * entry.
     */
    View.OnClickListener loginClick = view -> {
        FragmentManager fragmentManager = getParentFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.animator.auth_enter, R.animator.auth_exit, R.animator.auth_enter, R.animator.auth_exit);
        fragmentTransaction.replace(R.id.content, new LoginFragment());
        fragmentTransaction.addToBackStack("login");
        fragmentTransaction.commit();
    };

    /**
     *
     * Facebook Authorization
     *
     */

    View.OnClickListener facebookClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A fresh CallbackManager is registered with the LoginManager singleton, and the login
            // result only reaches facebookCallback after onActivityResult passes it to this
            // manager. The loader is shown over R.id.main at half opacity; onCancel, onError or
            // the facebookResponse handler removes it.
            callbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
            LoginManager.getInstance().logInWithReadPermissions(AuthFragment.this, Arrays.asList("public_profile", "email"));

            // The cast requires R.id.main in the activity to be a RelativeLayout.
            RelativeLayout layout = (RelativeLayout) FD.view(getActivity()).get(R.id.main);
            LoaderView.prepare(getActivity(), layout).alpha(0.5f).render();
        }
    };

    FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Kept in the field because the Graph and Firebase callbacks run later and still need
            // the token.
            accessToken = loginResult.getAccessToken();
            FD.p("facebookCallback", "onSuccess");

            // The callback is given here, but the request only starts at executeAsync below, after
            // its fields have been limited to id, name and email.
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(final JSONObject object, GraphResponse response) {
                    FD.p("facebook json", object);
                    // Without the profile nothing is sent; the sign-in ends as on an error.
                    if (object == null) {
                        onError(new FacebookException("The profile could not be read"));
                        return;
                    }
                    // The server request is built only after the instance ID lookup finishes,
                    // whether that lookup succeeds or fails.
                    FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            RequestParams params = new RequestParams();
                            // optString gives an empty string for a missing key, so a profile
                            // without an email sends "email" as "".
                            params.put("name", object.optString("name"));
                            params.put("email", object.optString("email"));
                            // The avatar URL is built from the profile id, the same value that is
                            // sent as facebook_id.
                            params.put("avatar_url", "https://graph.facebook.com/" + object.optString("id") + "/picture?type=large&width=500&height=500");
                            params.put("facebook_id", object.optString("id"));
                            params.put("facebook_access_token", accessToken.getToken());

                            if (task.isSuccessful() && task.getResult() != null) {
                                params.put("fcm_token", task.getResult().getToken());
                            }

                            // The referrer is added only when one is present; facebookResponse
                            // sets it to null after a successful sign-in.
                            String referrer = FD.prefs().get("referrer");
                            if(referrer != null) params.put("referrer", referrer);

                            JalsatraAPI.facebook(params, facebookResponse);
                        }
                    });
                }
            });

            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            LoaderView.remove();
            FD.p("facebookCallback", "onCancel");
        }

        @Override
        public void onError(FacebookException error) {
            // The loader is removed before the toast, which uses the unknown_error text whatever
            // the error was.
            LoaderView.remove();
            FD.p("facebookCallback", "onError", error.toString());

            Toast.makeText(getActivity(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * onSuccess passes the reply's private_key, public_key and cable_token to FD.prefs() under
     * three names, builds and saves a User from the same JSON, goes to the main screen and removes
     * the loader.
     */
    ResponseHandler facebookResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject json) {
            FD.prefs().set("privateKey", json.optString("private_key"));
            FD.prefs().set("publicKey", json.optString("public_key"));
            FD.prefs().set("cableToken", json.optString("cable_token"));

            User.save(new User(json));
            ((AuthActivity) getActivity()).goToMain();
            LoaderView.remove();

            // The referrer is set to null only after a successful sign-in; a failure leaves it in
            // place for the next try.
            FD.prefs().set("referrer", (String) null);
        }

        @Override
        public void onFailure(JSONObject json) {
            // The alert shows the server_problem text whatever the JSON body holds.
            new TextAlert(getActivity(), getString(R.string.error), getString(R.string.server_problem));
            LoaderView.remove();
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager reports true when it handled the request code, and only then is "onResult"
        // passed to FD.print.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            FD.print("onResult");
        }
    }
}
