/*
 * Lists recently played songs so one can be picked as a dedication. onCreateView reads the target
 * user's id from the "dedicate_to" argument and hands it to SongsAdapter, then requests recent
 * plays. The response fills the adapter and, when the list is empty, shows an info view with a
 * clock icon.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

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

public class RecentPlaysFragment extends MainFragment {
    public long dedicatedTo;
    private SongsAdapter songsAdapter;
    private Song songToRemove;
    private RelativeLayout main;

    /**
     * Ignores responses that arrive after the fragment is detached, since getString and the info
     * view need the activity.
     */
    ResponseHandler response = new SimpleResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            if(getActivity() == null)
                return;

            LoaderView.remove();

            List<Song> songs = Song.initAll(response.optJSONArray("data"));
            songsAdapter.setData(songs);
            songsAdapter.notifyDataSetChanged();

            // An empty result leaves the list blank and overlays the "recent empty" message on
            // main.
            if(songs.size() == 0) {
                InfoView.prepare(getActivity(), main, getString(R.string.recent_empty)).icon(R.drawable.ic_clock).render();
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.songs_list_fragment, container, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        main = view.findViewById(R.id.main);

        new Toolbar(getActivity(), view).title(R.string.pick_song_recent).back();

        // getArguments must be non-null here. getInt gives 0 when "dedicate_to" is missing;
        // ProfileFragment puts the id as an Integer, which getInt reads.
        dedicatedTo = getArguments().getInt("dedicate_to");

        songsAdapter = new SongsAdapter(getActivity(), this.dedicatedTo);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));

        recycler.setAdapter(songsAdapter);

        if(!fromApp) {
            fromBg = true;
            highlightLastBar();
        }

        // The loader is removed in the response's success path, once the fragment is still
        // attached.
        LoaderView.prepare(getContext(), main).alpha(0.5f).render();
        JalsatraAPI.recentPlays(response);

        return view;
    }
}
