/*
 * Shows the live playlist of the venue the user is checked in to: the song now playing sits in a
 * header and the queued songs fill a list. onCreateView restores the venue from preferences, and
 * only when one is available does it wire the list, toolbar and view-model observers and open a
 * socket for that venue. The view model supplies full playlists, socket messages, connection
 * status and errors; a full list replaces the local copy, while socket messages patch that copy in
 * place by playback id. A socket reaching the connected state and each resume both fetch the
 * playlist again.
 */
package com.jalsatra.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.os.BundleKt;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.ralvovio.framework.FD;
import com.jalsatra.DB;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.adapters.PlaylistSongAdapter;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.PlaylistHeader;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.helpers.alerts.UsersAlert;
import com.jalsatra.models.Song;
import com.jalsatra.models.User;
import com.jalsatra.models.Venue;
import com.jalsatra.viewmodels.PlaylistViewModel;
import com.thekhaeng.pushdownanim.PushDownAnim;

import dagger.hilt.android.AndroidEntryPoint;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.json.JSONObject;

@AndroidEntryPoint
public class PlaylistFragment extends Hilt_PlaylistFragment implements UsersAlert.UsersAlertListener {
    private Venue venue;
    private RecyclerViewHeader header;
    private RecyclerView recycler;
    private PlaylistSongAdapter adapter;
    private SwipeRefreshLayout refresher;

    private PlaylistViewModel playlistViewModel;
    private View wsStatus;

    private LoaderView loader;
    private RelativeLayout main;
    /**
     * Local copy holding only the queued songs; element 0 of each fetched list moves to
     * currentPlaying, and the socket handlers add to and remove from this list directly.
     */
    private List<Song> playlist = new ArrayList<>();
    private PlaylistHeader playlistHeader;
    /**
     * The song shown in the header; progress messages are compared against it to detect a change
     * of track.
     */
    private Song currentPlaying;

    /**
     * Takes the venue from the DB.currentVenue static at creation time; onCreateView reads that
     * static again anyway.
     */
    public static PlaylistFragment getInstance() {
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.venue = DB.currentVenue;

        return fragment;
    }

    public PlaylistFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        playlistViewModel = new ViewModelProvider(this).get(PlaylistViewModel.class);
        adapter = new PlaylistSongAdapter(getActivity(), this);
        // Stable ids let the list keep item identity across refreshes; the adapter must return a
        // consistent id for each item.
        adapter.setHasStableIds(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view       = inflater.inflate(R.layout.playlist_fragment, container, false);
        main            = view.findViewById(R.id.main);
        refresher       = view.findViewById(R.id.refresher);
        wsStatus        = view.findViewById(R.id.ws_status);
        recycler        = view.findViewById(R.id.recycler);
        header          = view.findViewById(R.id.header);
        venue           = DB.currentVenue;

        Log.i("venue is null", "DB.currentVenue " + (DB.currentVenue == null));

        // Without a restored venue none of the wiring below runs, so observers, listeners and the
        // socket stay unset and only the info panel shows.
        if (isCheckedToVenue()) {
            setupPlaylist();
            setupAddons(view);
            setupViewModel();

            // Connects only after the observers are attached, so status changes from this
            // connection reach handleConnectionStatus.
            playlistViewModel.connectToSocket(venue.getId());
        }

        return view;
    }

    private void setupViewModel() {
        playlistViewModel.getConnectionStatus().observe(getViewLifecycleOwner(), this::handleConnectionStatus);
        playlistViewModel.getSocketMessage().observe(getViewLifecycleOwner(), this::handleReceivedMessage);
        playlistViewModel.getPlaylist().observe(getViewLifecycleOwner(), this::playlistData);
        playlistViewModel.getError().observe(getViewLifecycleOwner(), this::handleError);
    }

    private void setupAddons(View view) {
        new Toolbar(getActivity(), view).title(venue.getName());

        FD.view().click(view, pickSongClick, R.id.pickSongButton);
        PushDownAnim.setPushDownAnimTo(view.findViewById(R.id.pickSongButton));
        LoaderView.prepare(getActivity(), main).render();
    }

    private void setupPlaylist() {
        playlistHeader = new PlaylistHeader(getActivity(), header, this);

        adapter.setOnVoteClick((song, index) -> playlistViewModel.voteTap(song, index));
        refresher.setOnRefreshListener(this::refresh);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Animates bound changes of the list's items on the next layout pass.
        TransitionManager.beginDelayedTransition(recycler, new TransitionSet().addTransition(new ChangeBounds()));

        // The header is attached after the adapter and layout manager are set on the recycler.
        header.attachTo(recycler);
    }

    /**
     * Caches the current venue when one exists, then rebuilds the venue from the cached JSON; a
     * null cache or a null venue shows the select-venue panel and returns false.
     */
    private boolean isCheckedToVenue() {
        if (venue != null) saveVenueToCache();

        JSONObject object = getLastJson("playlist_fragment");
        if (object == null || venue == null) {
            InfoView.prepare(getActivity(), main, getString(R.string.select_venue_first))
                    .icon(R.drawable.ic_music)
                    .render();

            return false;
        }

        // The venue is replaced by the one parsed from the cache, so it is a new instance even
        // when it is the same venue.
        venue = new Venue(object);
        fromBg = true;
        highlightLastBar();

        String cached = FD.prefs().get("playlist_fragment_current");
        // The flag is "1" only when the saved venue matched DB.currentVenue's id at save time; a
        // missing flag or any other value leaves DB.currentVenue untouched.
        if (cached != null && cached.equals("1")) {
            DB.currentVenue = venue;
        }

        return true;
    }

    private void saveVenueToCache() {
        FD.prefs().set("playlist_fragment", venue.getJsonString());
        if (DB.currentVenue != null) {
            // Written only while a current venue exists; otherwise the previous flag stays as it
            // was.
            FD.prefs().set("playlist_fragment_current", venue.getId() == DB.currentVenue.getId() ? "1" : "0");
        }
    }

    private final View.OnClickListener pickSongClick = view -> navigation().navigateTo(R.id.playlistShowPickSong);

    /**
     * Keeps a copy of the list it receives and removes element 0 from it, so the adapter holds
     * only the queued songs.
     */
    private void playlistData(List<Song> playlist) {
        // A copy: the view model's list is handed again to the next view, whole.
        this.playlist = new ArrayList<>(playlist);
        // Any list that arrives ends the pull-to-refresh spinner.
        refresher.setRefreshing(false);

        // For a list of 3 songs, the first becomes currentPlaying and the header shows it, leaving
        // 2 in the adapter; an empty list shows the pick-song panel instead.
        if (this.playlist.size() > 0) {
            currentPlaying = this.playlist.get(0);
            this.playlist.remove(0);
            playlistHeader.setup(currentPlaying);
        } else {
            InfoView.prepare(main(), main, main().getString(R.string.empty_playlist))
                    .button(getString(R.string.pick_song), pickSongClick)
                    .icon(R.drawable.ic_music)
                    .render();
        }

        adapter.setData(this.playlist);
        adapter.refresh();
        InfoView.removeFrom(main);
        LoaderView.remove();
    }

    private void handleConnectionStatus(Integer status) {
        Log.i("handleConnectionStatus", "-> " + status);

        // Status 0 means connected; the others tint the indicator and show the connecting loader
        switch (status) {
            case PlaylistViewModel.SOCKET_STATUS_CONNECTED: {
                wsStatus.getBackground().setColorFilter(0xFF008000, PorterDuff.Mode.SRC_ATOP);
                LoaderView.remove();
                loader = null;
                // Reaching the connected state clears the connecting loader, so a later failure
                // can show a new one, and fetches the playlist again.
                refresh();
                break;
            }
            case PlaylistViewModel.SOCKET_STATUS_DISCONNECTED: {
                wsStatus.getBackground().setColorFilter(0xFF800080, PorterDuff.Mode.SRC_ATOP);
                loader();
                break;
            }
            case PlaylistViewModel.SOCKET_STATUS_REJECTED: {
                wsStatus.getBackground().setColorFilter(0xFFFFD762, PorterDuff.Mode.SRC_ATOP);
                loader();
                break;
            }
            case PlaylistViewModel.SOCKET_STATUS_FAILED: {
                wsStatus.getBackground().setColorFilter(0xFF990000, PorterDuff.Mode.SRC_ATOP);
                loader();
                break;
            }
            // Connecting only tints the indicator; the loader is neither shown nor removed.
            case PlaylistViewModel.SOCKET_STATUS_CONNECTING: {
                wsStatus.getBackground().setColorFilter(0xFF9999FF, PorterDuff.Mode.SRC_ATOP);
                break;
            }
        }
    }

    /**
     * Skipped while no current venue is set; the fetch itself uses this fragment's venue id.
     */
    public void refresh() {
        if (DB.currentVenue == null) return;

        playlistViewModel.fetchPlaylist(venue.getId());
    }

    private void handleReceivedMessage(JSONObject object) {
        String type = object.optString("type");
        if (type == null) return;

        // A progress message updates the header time. When its playback id differs from
        // currentPlaying, the matching queued song moves into the header and out of the list; an
        // id not found in the queue changes nothing.
        if (type.equals("progress")) {
            int currentTime = object.optInt("current_time");
            playlistHeader.currentTime(currentTime);

            int song_id = object.optInt("playback_id");
            if (currentPlaying == null || song_id != currentPlaying.getPlaybackId()) {
                Song currentSong = DB.getByPlaybackId(playlist, song_id);
                if (currentSong != null) {
                    playlistHeader.setup(currentSong);
                    playlist.remove(currentSong);
                    adapter.refresh();
                    currentPlaying = currentSong;
                }
            }
        }

        // A vote message patches one queued song: the total votes and last-vote time always, and
        // the song's used votes only when the voter is the logged user. An unknown song or a
        // missing logged user ends handling.
        if (type.equals("vote")) {
            Integer songId = object.optInt("playback_id");
            Song song = DB.getByPlaybackId(playlist, songId);
            if (song == null) return;

            int votesCount = object.optInt("votes_count");
            int usedVotes = object.optInt("used_votes");
            User logged = User.getLogged();
            if (logged == null) return;

            User user = new User(object.optJSONObject("user"));
            song.setVote(votesCount);
            song.setLastVoteAt(object.optLong("last_vote_at"));
            if (user.getId() == logged.getId()) {
                song.setUsedVotes(usedVotes);
            }

            // The voter is merged into the song along with their used votes, then only that song's
            // row is refreshed.
            song.mergeUser(user, usedVotes);
            adapter.refresh(song.getMooziId());
        }

        // A created playback is appended only if its playback id is not already queued, so a
        // repeated message does not duplicate it.
        if (type.equals("playback_created")) {
            Song song = new Song(object.optJSONObject("song"));
            if (DB.getByPlaybackId(playlist, song.getPlaybackId()) == null) {
                playlist.add(song);
            }
            adapter.refresh();
        }

        // A deleted playback is removed by playback id; an unknown id just refreshes the list.
        if (type.equals("playback_deleted")) {
            Song song = new Song(object.optJSONObject("song"));
            Song finded = DB.getByPlaybackId(playlist, song.getPlaybackId());
            if (finded != null) playlist.remove(finded);
            adapter.refresh();
        }
    }

    /**
     * Any earlier info panel is cleared first; a null id clears it without showing a new one.
     */
    private void handleError(Integer stringId) {
        InfoView.removeFrom(main);
        if (stringId == null) return;

        InfoView.prepare(MainActivity.self, main, getString(stringId))
                .icon(R.drawable.ic_plug)
                .render();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches on each resume, but only while a current venue is set.
        if (DB.currentVenue == null) return;

        playlistViewModel.fetchPlaylist(venue.getId());
    }

    /**
     * Creates the connecting loader once; later non-connected statuses reuse it until the
     * connected state sets the field back to null.
     */
    private void loader() {
        if (loader == null) {
            loader = LoaderView.prepare(MainActivity.self);
            loader.alpha(0.7f).text(R.string.connecting).render();
        }
    }

    @Override
    public void onUsersAlertItemTap(User item) {
        // Passes the tapped user, encoded, to the user screen under the key "user".
        navigation().navigateTo(R.id.playlistShowUser, BundleKt.bundleOf(new Pair<>("user", item.encode())));
    }
}
