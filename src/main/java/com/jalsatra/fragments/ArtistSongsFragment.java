/*
 * Fragment listing one artist's songs. onCreateView decodes the artist from the "artist" argument,
 * shows its photo and name in a header attached to the list, puts a loader over main and requests
 * the artist's songs. The response handler fills the adapter, shows an info view when the list is
 * empty and removes the loader. Without a decoded artist the fragment navigates up and sends no
 * request.
 */
package com.jalsatra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.jalsatra.Jalsatra;
import com.jalsatra.R;
import com.jalsatra.adapters.SongsAdapter;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.api.SimpleResponseHandler;
import com.jalsatra.helpers.DividerItemDecorator;
import com.jalsatra.helpers.InfoView;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Toolbar;
import com.jalsatra.models.Artist;
import com.jalsatra.models.Song;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONObject;

public class ArtistSongsFragment extends MainFragment {

    Artist artist                   ;

    private de.hdodenhof.circleimageview.CircleImageView artistPhoto;
    private TextView artistName;
    private RecyclerView recycler;
    private RelativeLayout main;
    private SongsAdapter songsAdapter;

    public ArtistSongsFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.artist_songs_fragment, container, false);

        artistPhoto = view.findViewById(R.id.artistPhoto);
        artistName = view.findViewById(R.id.artistName);
        recycler = view.findViewById(R.id.recycler);
        RecyclerViewHeader header = view.findViewById(R.id.header);
        main = view.findViewById(R.id.main);

        Toolbar toolbar = new Toolbar(getActivity(), view);
        toolbar.title(R.string.artist_songs);
        toolbar.back();

        // artist stays null when there are no arguments or decode gives null; both cases lead to
        // the early exit below.
        if(getArguments() != null)
            artist = Artist.decode(getArguments().getString("artist"));

        if(artist == null){

            navigation().navigateUp();

            // Returns the view with no adapter and no request, so response is never triggered for
            // this instance.
            return view;

        }

        ImageLoader.getInstance().displayImage(artist.getPhoto(), artistPhoto, Jalsatra.imageDisplayOptionsUser);

        artistName.setText(artist.getName());

        songsAdapter = new SongsAdapter(getActivity());

        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        recycler.addItemDecoration(new DividerItemDecorator(getResources().getDrawable(R.drawable.divider)));
        recycler.setAdapter(songsAdapter);

        header.attachTo(recycler);

        LoaderView
            .prepare(getActivity(), main)
            .render();

        // The loader rendered above stays until onSuccess removes it.
        JalsatraAPI.artistSongs(artist.getId(), response);

        return view;

    }

    ResponseHandler response = new SimpleResponseHandler() {
        @Override
        public void onSuccess(JSONObject object) {

            // optJSONArray gives null when "songs" is absent, and that null is passed to
            // Song.initAll as is.
            List<Song> songs = Song.initAll(object.optJSONArray("songs"));

            songsAdapter.setData(songs);
            songsAdapter.notifyDataSetChanged();

            // Checks getActivity because the response can arrive after the fragment has left its
            // activity; an empty list then shows an info message with a user icon inside main.
            if(songs.size() == 0 && getActivity() != null)
                InfoView.prepare(main(), main, main().getString(R.string.artist_no_songs)).icon(R.drawable.ic_user).render();

            // The loader is removed here only; other outcomes go to whatever SimpleResponseHandler
            // does.
            LoaderView.remove();

        }
    };

}
