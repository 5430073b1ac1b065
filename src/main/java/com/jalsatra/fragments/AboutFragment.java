/*
 * Fragment showing an about screen. onCreateView inflates the layout, sets a toolbar title with
 * back navigation, and attaches an AuthBackground as the texture view's surface listener. It wires
 * four buttons to one click handler that opens a configured link in a viewing activity. The
 * AuthBackground is released in onDestroy.
 */
package com.jalsatra.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalsatra.Config;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.helpers.AuthBackground;
import com.jalsatra.helpers.Toolbar;
import com.thekhaeng.pushdownanim.PushDownAnim;

public class AboutFragment extends MainFragment {

    private AuthBackground authBackground;


    public AboutFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.about_fragment, container, false);

        Toolbar toolbar = new Toolbar(getActivity(), view);
        toolbar
                .title(R.string.menu_about)
                .back();

        TextureView textureView = view.findViewById(R.id.textureView);
        authBackground = new AuthBackground(MainActivity.self, textureView);
        // authBackground is created only here and used in onDestroy, so onDestroy relies on
        // onCreateView having run.
        textureView.setSurfaceTextureListener(authBackground);

        PushDownAnim.setPushDownAnimTo(
                (Button) view.findViewById(R.id.facebookButton),
                (Button) view.findViewById(R.id.twitterButton),
                (Button) view.findViewById(R.id.termsButton),
                (Button) view.findViewById(R.id.privacyButton))
                .setOnClickListener(onButtonClick);

        return view;
    }

    View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Fallback link, kept when the clicked view matches none of the cases below.
            String link = "https://app-home.example";
            // Each button id maps to one Config key; for example, termsButton reads "terms.link".
            switch (view.getId()){

                case R.id.facebookButton:
                    link = Config.getParameter("facebook.link");
                    break;
                case R.id.twitterButton:
                    link = Config.getParameter("twitter.link");
                    break;
                case R.id.termsButton:
                    link = Config.getParameter("terms.link");
                    break;
                case R.id.privacyButton:
                    link = Config.getParameter("privacy.link");
                    break;

            }

            // ACTION_VIEW with the parsed link lets the system choose an activity to show it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(link));
            startActivity(intent);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        authBackground.onDestroy();
    }
}
