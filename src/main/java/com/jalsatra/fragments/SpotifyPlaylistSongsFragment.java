/*
 * Lists the songs of one Spotify playlist, fetched through JalsatraAPI, and hands dedicatedTo to
 * the song adapter. The playlist id and name come from the arguments. Without an id the screen
 * navigates straight back. Otherwise a loader stays up until the response handler fills the list,
 * adding an empty-playlist notice when no songs come back.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalsatra.R;
import com.jalsatra.adapters.SongsAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.api.SimpleResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.models.Song;

import java.util.List;

import org.json.JSONObject;

public class SpotifyPlaylistSongsFragment extends MainFragment {

    private SongsAdapter adapter;
    private RelativeLayout main;

    String playlistId;
    String playlistName;
    public long dedicatedTo;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.spotify_playlist_songs_fragment, container, false);

        main = layout.findViewById(R.id.main);

        RecyclerView recycler = layout.findViewById(R.id.recycler);

        // When an arguments bundle exists, its values replace anything set through setPlaylistId
        // or setPlaylistName; absent keys give null for the strings and 0 for dedicatedTo.
        if (getArguments() != null) {
            playlistId = getArguments().getString("playlist_id");
            playlistName = getArguments().getString("playlist_name");
            dedicatedTo = getArguments().getLong("dedicated_to");
        }

        // The adapter takes dedicatedTo when it is built, so the value must be read from the
        // arguments before this line.
        adapter = new SongsAdapter(getActivity(), dedicatedTo);

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        recycler.setAdapter(adapter);

        new Toolbar(getActivity(), layout).title(getString(R.string.spotify_playlist_songs, playlistName)).back();

        LoaderView.prepare(getActivity(), main).render();

        if (!fromApp) {
            fromBg = true;
            highlightLastBar();
        }

        // navigateUp doesn't end this method: the inflated layout is still returned, with the
        // loader already rendered over it.
        if (playlistId == null) {
            navigation().navigateUp();
        } else {
            JalsatraAPI.spotifyPlaylistSongs(playlistId, response);
        }

        return layout;
    }

    /**
     * Only onSuccess is overridden here; failures go to SimpleResponseHandler's own handling.
     */
    ResponseHandler response = new SimpleResponseHandler() {
        @Override
        public void onSuccess(JSONObject data) {
            // The update is skipped when the response arrives after the fragment has been
            // detached.
            if (getActivity() == null) {
                return;
            }

            List<Song> songs = Song.initAll(data.optJSONArray("data"));

            adapter.setData(songs);
            adapter.notifyDataSetChanged();

            LoaderView.remove();

            // With zero songs the list stays empty beneath an info notice that has no retry
            // button.
            if (songs.size() == 0) {
                InfoView.prepare(main(), main, main().getString(R.string.empty_spotify_playlist))
                        .icon(R.drawable.ic_spotify)
                        .render();
            }
        }
    };

    /**
     * Only takes effect when the fragment has no arguments bundle, because onCreateView overwrites
     * playlistId from the arguments otherwise.
     */
    public void setPlaylistId(String playlistId) {
        this.playlistId = playlistId;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }
}
