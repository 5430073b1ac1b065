/*
 * Lists the shared DB.favorites songs in a SongsAdapter, which also receives the dedicatedTo id. A
 * remove asks the API first and changes DB.favorites only on success, then refreshes the adapter.
 * An empty list shows an info view over the root layout.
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

import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.adapters.SongsAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.models.Song;

import org.json.JSONObject;

public class FavoritesFragment extends MainFragment {

    private RelativeLayout main;
    private SongsAdapter songsAdapter;
    public long dedicatedTo;
    private Song songToRemove;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.songs_list_fragment, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        main = view.findViewById(R.id.main);

        new Toolbar(getActivity(), view).title(R.string.favorites).back();

        Bundle args = getArguments();
        // Read as an int and widened to long; a missing key gives 0, and the arguments bundle must
        // be present.
        dedicatedTo = args.getInt("dedicate_to");

        songsAdapter = new SongsAdapter(getActivity(), dedicatedTo);
        songsAdapter.setData(DB.favorites);
        songsAdapter.setRemoveHandler(removeHandler);

        if (!fromApp) {
            MainFragment.fromBg = true;
            highlightLastBar();
        }

        checkEmpty();

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        recyclerView.setAdapter(songsAdapter);

        return view;
    }

    SongsAdapter.RemoveHandler removeHandler = new SongsAdapter.RemoveHandler() {
        @Override
        public void onRemove(Song song) {
            // Only one pending removal is tracked; a second remove before the reply replaces it,
            // and the success handler then drops that later song.
            songToRemove = song;
            JalsatraAPI.removeFavorite(song.getMooziId(), removeResponse);
        }
    };

    ResponseHandler removeResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            if (songToRemove == null) return;
            DB.favorites.remove(songToRemove);
            // The same shared list is passed again before notifying, so the adapter shows the
            // shortened list.
            songsAdapter.setData(DB.favorites);
            songsAdapter.notifyDataSetChanged();
            checkEmpty();
        }

        @Override
        public void onFailure(JSONObject response) {
            // On failure the list and DB.favorites stay unchanged.
            new TextAlert(main(), main().getString(R.string.error), main().getString(R.string.server_problem));
        }
    };

    /**
     * Only adds the info view when the list is empty; nothing here removes it once items exist.
     */
    private void checkEmpty() {
        if (DB.favorites.size() == 0)
            InfoView.prepare(main(), main, main().getString(R.string.favorites_empty)).icon(R.drawable.ic_heart_out).render();
    }
}
