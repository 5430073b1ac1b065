/*
 * Shows the user's Spotify playlists in a two-column grid and passes a chosen playlist on to the
 * next screen. When the view is created, it fetches playlists with the access token already held
 * in SpotifyAPI, or it first runs the Spotify login flow through the activity-result launcher. A
 * returned token is stored and the fetch follows, while a cancelled or failed login navigates
 * back. The playlistResponse handler fills the adapter, or shows a retry panel whose button starts
 * the login again.
 */
package com.jalsatra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.BundleKt;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.Config;
import com.jalsatra.R;
import com.jalsatra.adapters.SpotifyPlaylistsAdapter;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.api.SpotifyAPI;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import kotlin.Pair;

import org.json.JSONObject;

/**
 * The adapter is given this fragment as its SelectPlaylist callback, so taps on a playlist tile
 * arrive in onPlaylistSelected.
 */
public class SpotifyFragment extends MainFragment implements SpotifyPlaylistsAdapter.SelectPlaylist {

    private RelativeLayout main;
    private SpotifyPlaylistsAdapter adapter;

    private static final String REDIRECT_URI = "jalsatra-spotify://";

    public static final int REQUEST_CODE = 1337;

    /**
     * Sent on as a long under "dedicated_to" when a playlist is picked.
     */
    public long dedicatedTo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.spotify_playlist_fragment, container, false);

        main = layout.findViewById(R.id.main);

        RecyclerView recyclerView = layout.findViewById(R.id.recycler);

        adapter = new SpotifyPlaylistsAdapter(getActivity(), this);

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is absent, so dedicatedTo stays 0 unless a
            // caller supplies it.
            dedicatedTo = getArguments().getInt("dedicate_to");
        }

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        recyclerView.setAdapter(adapter);

        new Toolbar(getActivity(), layout)
                .title(R.string.spotify_playlists)
                .back();

        if (!fromApp) {
            fromBg = true;
            highlightLastBar();
        }

        // The loader covers main until playlistResponse removes it, on success or on failure.
        LoaderView.prepare(getActivity(), main).render();

        // An empty token means no login has completed yet. Because accessToken is a static field,
        // a token obtained by an earlier instance of this screen is reused without logging in
        // again.
        if (SpotifyAPI.accessToken.length() == 0) {
            connectToSpotify();
        } else {
            SpotifyAPI.playlists(playlistResponse);
        }

        return layout;
    }

    // Registered with the fragment, as a launcher must be, so "try again" can launch it again later.
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                AuthenticationResponse response = AuthenticationClient.getResponse(result.getResultCode(), result.getData());

                if (response.getType() == AuthenticationResponse.Type.TOKEN) {
                    onResult(response.getAccessToken());
                } else {
                    onCancel();
                }
            }
    );

    private void connectToSpotify() {
        // Builds a login request that asks for a token response type, with REDIRECT_URI as the
        // callback the login activity answers to.
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(
                Config.getParameter("spotify.clientid"),
                AuthenticationResponse.Type.TOKEN,
                REDIRECT_URI
        );

        // Only the playlist-read-private scope is requested, which private playlists need before
        // they can be listed.
        builder.setScopes(new String[]{"playlist-read-private"});

        AuthenticationRequest request = builder.build();

        launcher.launch(AuthenticationClient.createLoginActivityIntent(getActivity(), request));
    }

    /**
     * Handles a result delivered under REQUEST_CODE the same way as the launcher callback; other
     * request codes get only the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Log.i("SpotifyFragment", "onActivityResult");

        switch (requestCode) {
            case REQUEST_CODE:
                AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);

                if (response.getType() == AuthenticationResponse.Type.TOKEN) {
                    onResult(response.getAccessToken());
                } else {
                    onCancel();
                }

                break;
        }
    }

    /**
     * Stores the token in the shared static field so later visits skip the login, then fetches the
     * playlists with it.
     */
    public void onResult(String accessToken) {
        SpotifyAPI.accessToken = accessToken;

        SpotifyAPI.playlists(playlistResponse);
    }

    /**
     * Any response other than a token, including an error or the user backing out of the login,
     * leaves this screen.
     */
    public void onCancel() {
        navigation().navigateUp();
    }

    ResponseHandler playlistResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            // A response can arrive after the fragment has been detached; with no activity the
            // views and resources can't be used, so the result is dropped.
            if (getActivity() == null) {
                return;
            }

            LoaderView.remove();

            // optJSONArray yields null when "items" is missing or is not an array, and the adapter
            // receives that value as it is.
            adapter.setItems(response.optJSONArray("items"));
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(JSONObject data) {
            if (getActivity() == null) {
                return;
            }

            LoaderView.remove();

            InfoView.prepare(main(), main, main().getString(R.string.spotify_problem))
                    .icon(R.drawable.ic_spotify)
                    .button(getString(R.string.try_again), tryAgainClick)
                    .render();
        }
    };

    View.OnClickListener tryAgainClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the error panel before a fresh login so it doesn't stay beneath the next
            // result.
            InfoView.removeFrom(main);

            connectToSpotify();
        }
    };

    @Override
    public void onPlaylistSelected(String playlistId, String playlistName) {
        // These keys match the ones SpotifyPlaylistSongsFragment reads; dedicatedTo is boxed as a
        // Long here, which fits its getLong lookup.
        Bundle args = BundleKt.bundleOf(new Pair<>("playlist_id", playlistId),
                new Pair<>("playlist_name", playlistName),
                new Pair<>("dedicated_to", dedicatedTo));

        navigation().navigateTo(R.id.spotifyShowPlaylist, args);
    }
}
