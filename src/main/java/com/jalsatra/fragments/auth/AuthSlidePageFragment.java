/*
 * Shows a single slide whose title and body come from fields that setData fills; any field left
 * unset shows as empty text.
 */
package com.jalsatra.fragments.auth;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jalsatra.R;

public class AuthSlidePageFragment extends Fragment {
    private String title;
    private String content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.auth_slide_fragment, container, false);

        TextView titleLabel = rootView.findViewById(R.id.slide_title);
        TextView contentLabel = rootView.findViewById(R.id.slide_content);

        titleLabel.setText(title);
        contentLabel.setText(content);

        return rootView;
    }

    /**
     * Must be called before onCreateView; a later call changes the fields but not the labels
     * already on screen.
     */
    public void setData(String title, String content) {
        this.title = title;
        this.content = content;
    }
}
