/*
 * Lets the user pick a song to suggest at the venue where they are checked in, optionally
 * dedicated to another user. The list first shows the venue's picks. Toolbar search replaces it
 * with matching artists and songs, and clearing the search reloads the picks. One PickSongAdapter
 * is kept across view recreations and renders a mixed list of title strings, songs and an artist
 * list. Header buttons lead to the favorites, recents and Spotify screens, each carrying the
 * dedicate_to id, while artist and user taps navigate with the encoded model.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.os.BundleKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.ralvovio.framework.FD;
import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.adapters.ArtistsAdapter;
import com.jalsatra.adapters.PickSongAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.TextAlert;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.Artist;
import com.jalsatra.models.Song;
import com.jalsatra.models.User;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

public class PickSongFragment extends MainFragment implements Toolbar.OnSearch, UsersAlert.UsersAlertListener {

    private RelativeLayout subMain;
    private RecyclerView recycler;
    private RelativeLayout main;
    private PickSongAdapter pickSongAdapter;
    private LinearLayout topBar;
    private RecyclerViewHeader header;
    /**
     * Id of the user the song is dedicated to. It stays 0 when no arguments were passed, and
     * Bundle.getInt also returns 0 for a missing key.
     */
    public int dedicateTo;
    /**
     * Last search phrase, kept so the no-results message can include it.
     */
    private String globalPhrase;

    /**
     * Tapping an artist opens the artist screen, with the artist passed as its encoded string.
     */
    ArtistsAdapter.OnArtistListener artistListener = artist ->
            navigation().navigateTo(R.id.playlistPickSongShowArtist, BundleKt.bundleOf(new Pair<>("artist", artist.encode())));

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favorites:
                    navigation().navigateTo(R.id.playlistPickSongShowFavorites, BundleKt.bundleOf(new Pair<>("dedicate_to", dedicateTo)));
                    break;
                case R.id.recents:
                    navigation().navigateTo(R.id.playlistPickSongShowRecent, BundleKt.bundleOf(new Pair<>("dedicate_to", dedicateTo)));
                    break;
                case R.id.spotify:
                    navigation().navigateTo(R.id.playlistPickSongShowSpotify, BundleKt.bundleOf(new Pair<>("dedicate_to", dedicateTo)));
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pick_song_fragment, container, false);

        main = view.findViewById(R.id.main);
        subMain = view.findViewById(R.id.subMain);
        recycler = view.findViewById(R.id.recycler);
        topBar = view.findViewById(R.id.top_bar);
        header = view.findViewById(R.id.header);

        // check if user is dedicating song to someone else
        if(getArguments() != null)
            dedicateTo = getArguments().getInt("dedicate_to");

        // Picking needs a check-in. Without a current venue the user sees an alert and is sent
        // back, and the view is returned without adapter, header or toolbar setup.
        if (DB.currentVenue == null) {
            new TextAlert(MainActivity.self,
                    MainActivity.self.getString(R.string.checkin_mendatory),
                    MainActivity.self.getString(R.string.checkin_mendatory_text));
            MainActivity.self.onBackPressed();
            return view;
        }

        // The adapter survives view recreation, so picks are fetched only the first time.
        // Afterwards, only the dedicate_to target from the new arguments is pushed into the
        // existing adapter.
        if(pickSongAdapter == null) {
            LoaderView.prepare(getActivity(), main).alpha(0.5f).render();
            pickSongAdapter = new PickSongAdapter(getActivity(), artistListener, this, dedicateTo);
            JalsatraAPI.picks(DB.currentVenue.getId(), picksResponse);
        } else {
            pickSongAdapter.setDedicateTo(dedicateTo);
        }

        recycler.setAdapter(pickSongAdapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        header.attachTo(recycler);
        FD.view().multiClick(view, clickListener, R.id.spotify, R.id.recents, R.id.favorites);
        new Toolbar(getActivity(), view).title(R.string.pick_song)
                .back()
                .search(this);
        return view;
    }

    @Override
    public void onSearch(String phrase) {
        globalPhrase = phrase;
        // An empty phrase, such as after clearing the search box, restores the picks list. Unlike
        // a search, this path shows no loader.
        if(phrase.equals("")) {
            // send request for all
            JalsatraAPI.picks(DB.currentVenue.getId(), picksResponse);
        } else {
            // send request for search
            JalsatraAPI.searchSong(phrase, searchResponse);
            LoaderView.prepare(main(), main).alpha(0.5f).render();
        }
    }

    /**
     * Serves both the initial load and the reload from an empty search.
     */
    ResponseHandler picksResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {

            ArrayList<Object> results = new ArrayList<>();
            // The list starts with a section title string followed by the song objects, so the
            // adapter receives mixed items. For example, 3 picks give 4 entries.
            results.add("Suggest to Play");

            List<Song> songs = Song.initAll(response.optJSONArray("data"));
            results.addAll(songs);

            pickSongAdapter.setData(results);
            pickSongAdapter.notifyDataSetChanged();
            LoaderView.remove();
            // Remove a previous no-results message, as the search path does.
            InfoView.removeFrom(subMain);
            // The empty message is shown only while the fragment is still attached to an activity.
            if(songs.size() == 0 && getActivity() != null) {
                InfoView.prepare(main(), subMain, main().getString(R.string.pick_empty))
                        .icon(R.drawable.ic_music).top(100)
                        .render();
            }
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            new TextAlert(main(), main().getString(R.string.error), main().getString(R.string.server_problem));
        }
    };

    public void onStop() {
        super.onStop();
        Toolbar.hideSearchKeyboard();
    }

    ResponseHandler searchResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            // Results that arrive after the fragment has been detached are dropped, since the
            // section titles below are read through main().
            if(getActivity() == null)
                return;

            List<Song> songs = Song.initAll(response.optJSONArray("songs"));
            List<Artist> artists = Artist.initAll(response.optJSONArray("artists"));

            // Layout: the artists title, the whole artist list as one element, the songs title,
            // then each song. For example, 2 artists and 3 songs give 6 entries. The titles and
            // the artist element are added even when empty.
            List<Object> results = new ArrayList<Object>();
            results.add(main().getString(R.string.artists));
            results.add(artists);
            results.add(main().getString(R.string.songs));

            results.addAll(songs);

            pickSongAdapter.setData(results);
            pickSongAdapter.notifyDataSetChanged();
            LoaderView.remove();
            InfoView.removeFrom(subMain);

            // The no-results message shows only when both lists are empty. The section entries
            // stay in the adapter either way.
            if(songs.size() == 0 && artists.size() == 0) {
                InfoView.prepare(main(), subMain, main().getString(R.string.search_no_results, globalPhrase))
                        .render();
            }
        }

        @Override
        public void onFailure(JSONObject response) {
            LoaderView.remove();
            new TextAlert(main(), main().getString(R.string.error), main().getString(R.string.server_problem));
        }
    };

    @Override
    public void onUsersAlertItemTap(User user) {
        navigation().navigateTo(R.id.playlistPickSongShowUser, BundleKt.bundleOf(new Pair<>("user", user.encode())));
    }
}
