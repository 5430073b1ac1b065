/*
 * Shows the Spotify disconnect screen: it inflates that layout and adds a toolbar with a title and
 * a back button. The fragment holds no other logic or state.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.jalsatra.R;
import com.jalsatra.helpers.Toolbar;

public class SpotifyDisconnectFragment extends MainFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.spotify_disconnect_fragment, container, false);

        new Toolbar(getActivity(), view).title(R.string.spotify_disconnect).back();

        return view;
    }
}
