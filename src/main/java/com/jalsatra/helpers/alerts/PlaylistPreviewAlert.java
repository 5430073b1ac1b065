/*
 * Shows a near full-height dialog with a venue's current playlist. render builds the list,
 * attaches a header view to it, shows a loader and requests the playlist. When the response
 * arrives, the first song goes to the header as the one now playing, and the rest fill the
 * adapter.
 */
package com.jalsatra.helpers.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.adapters.PlaylistSongAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.PlaylistHeader;
import com.jalsatra.models.Song;
import com.jalsatra.models.Venue;

import java.util.List;

import org.json.JSONObject;

public class PlaylistPreviewAlert {

    private final Context context;
    private final LayoutInflater layoutInflater;

    private RelativeLayout main;
    private RecyclerView recycler;
    private Venue venue;
    private AlertDialog dialog;
    private PlaylistSongAdapter adapter;
    private List<Song> playlist;
    private PlaylistHeader playlistHeader;
    private Song currentPlaying;
    private RecyclerViewHeader header;
    /**
     * Passed to both the adapter and the header so that their user-related taps reach the caller.
     */
    private UsersAlert.UsersAlertListener usersAlertListener;

    /**
     * Fills the dialog from the playlist request issued at the end of render.
     */
    ResponseHandler playlistResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {

            // Clears any earlier info message before the new result is shown.
            InfoView.removeFrom(main);

            playlist = Song.initAll(response.optJSONArray("data"));

            // The server list is taken to start with the current song. For example, three songs
            // give one header entry and two rows; an empty list shows the empty-playlist message,
            // and the header is left unset.
            if (playlist.size() > 0) {
                currentPlaying = playlist.get(0);
                playlist.remove(0);
                playlistHeader.setup(currentPlaying);
            } else {
                InfoView.prepare(MainActivity.self, main, context.getString(R.string.empty_playlist))
                        .icon(R.drawable.ic_music).render();
            }

            // Only the adapter update is posted to the UI thread; the header and info-view changes
            // above run on whatever thread delivers the response.
            MainActivity.self.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setData(playlist);
                    adapter.refresh();
                }
            });

            // Success removes the loader; the failure path shows the error message over it and
            // does not call remove.
            LoaderView.remove();
        }

        @Override
        public void onFailure(JSONObject errorResponse) {
            InfoView.prepare(MainActivity.self, main, context.getString(R.string.server_problem))
                    .icon(R.drawable.ic_plug).render();
        }
    };

    /**
     * Handed to the header, which owns the close button; it does nothing if the dialog has not
     * been created.
     */
    View.OnClickListener closeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    };

    public PlaylistPreviewAlert(Context context, Venue venue, UsersAlert.UsersAlertListener usersAlertListener) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.venue = venue;
        this.usersAlertListener = usersAlertListener;
        render();
    }

    protected void render() {
        View layout = layoutInflater.inflate(R.layout.playlist_preview_alert, null);

        main = layout.findViewById(R.id.main);

        recycler = layout.findViewById(R.id.recycler);

        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.addItemDecoration(new DividerItemDecorator(context.getResources().getDrawable(R.drawable.divider)));

        adapter = new PlaylistSongAdapter(context, usersAlertListener, true);

        recycler.setAdapter(adapter);

        header = layout.findViewById(R.id.header);
        header.attachTo(recycler);

        // Built before the request starts, so playlistResponse can always call setup on it.
        playlistHeader = new PlaylistHeader(context, header, usersAlertListener, true);

        LoaderView.prepare(MainActivity.self, main).render();

        dialog = new AlertDialog.Builder(context).setView(layout).show();

        playlistHeader.setCloseClick(closeClick);

        // Applied after show(), when the window exists. The height is the screen height minus 400
        // pixels, not a fixed size.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, FD.screen().height() - 400);

        JalsatraAPI.currentPlaylist(venue.getId(), playlistResponse, true);
    }

}
