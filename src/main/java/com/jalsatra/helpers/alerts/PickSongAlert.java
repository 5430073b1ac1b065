/*
 * Shows a dialog for one song from which the user can suggest it, queue it, play or dedicate it
 * now, favorite it, share it, or hear a short preview. The constructor calls render. render
 * inflates the layout, routes the buttons to one shared click listener, shows the dialog and
 * requests a stream URL. streamResponse loads that URL into mediaPlayer and enables the preview
 * button once the player is prepared. Before any paid action the click listener checks check-in
 * and balances, then either calls the API with a handler that dismisses the dialog or hands the
 * song to MainActivity.
 */
package com.jalsatra.helpers.alerts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralvovio.framework.FD;
import com.ralvovio.framework.helpers.SubJson;
import com.jalsatra.DB;
import com.jalsatra.Jalsatra;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.fragments.PickSongFragment;
import com.jalsatra.models.Song;
import com.jalsatra.models.User;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.UUID;

import org.json.JSONObject;

public class PickSongAlert {

    protected Context context;
    protected final LayoutInflater layoutInflater;
    private AlertDialog dialog;
    private final ImageLoader imageLoader;
    private Song song;
    private ImageView previewIcon;
    private View previewView;

    /**
     * One player per dialog, fed by streamResponse and released on dismiss, so a dialog instance
     * can preview only its own song.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Identifies the current preview run; the delayed auto-pause acts only if this still holds the
     * same UUID it captured.
     */
    private UUID playingId;
    private boolean isPlaying;

    /**
     * Handles the stream request started at the end of render; the response's "url" becomes the
     * player's data source.
     */
    ResponseHandler streamResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {

            try {
                mediaPlayer.setDataSource(response.optString("url"));
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Full alpha is the signal previewSong checks before it plays, so preview
                        // taps are ignored until this point.
                        previewView.setAlpha(1);
                        previewView.setClickable(true);
                    }
                });
            } catch (Exception e) {
                // On a bad URL or player state the error is only logged, and the preview button
                // stays unprepared.
                e.printStackTrace();
            }

        }

        @Override
        public void onFailure(JSONObject errorResponse) {

        }
    };

    /**
     * One listener for every button in the layout, told apart by view id.
     */
    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only suggest, queue and play-now need a venue; favorite, share, preview and close
            // work without a check-in.
            if (DB.currentVenue == null &&
                    (v.getId() == R.id.suggest_to_play || v.getId() == R.id.add_to_queue || v.getId() == R.id.play_it_now)) {
                Toast.makeText(context, R.string.checkin_required, Toast.LENGTH_SHORT).show();
                return;
            }

            User currentUser = User.getLogged();

            // Suggesting needs at least one coin. With 0 coins the recharge prompt opens; its
            // confirmation also dismisses this dialog through rechargeConfirm.
            if (currentUser.getAvailableCoins() <= 0 && v.getId() == R.id.suggest_to_play) {
                new RechargeAlert(context).confirm(rechargeConfirm).show();
                return;
            }

            // Queueing is allowed when the user has 10 or more coins or a free queue credit. For
            // example, 5 coins and 0 credits opens the recharge prompt, while 5 coins and 1 credit
            // goes ahead.
            if (currentUser.getAvailableCoins() < 10 && currentUser.getAvailableAddToQueue() <= 0 && v.getId() == R.id.add_to_queue) {
                new RechargeAlert(context).confirm(rechargeConfirm).show();
                return;
            }

            // Play-now follows the same rule with 30 coins or a free play-now credit. For example,
            // 25 coins and 1 credit goes ahead.
            if (currentUser.getAvailableCoins() < 30 && currentUser.getAvailablePlayNow() <= 0 && v.getId() == R.id.play_it_now) {
                new RechargeAlert(context).confirm(rechargeConfirm).show();
                return;
            }

            switch (v.getId()) {
                case R.id.suggest_to_play:
                    JalsatraAPI.suggestToPlay(
                            DB.currentVenue.getId(), song.getExternalId(),
                            suggestResponse);
                    break;

                case R.id.play_it_now:
                    // The dedication target travels with the song. When it is non-zero, DEDICATE
                    // is passed as the action in place of the play-now view id.
                    song.dedicatedTo = dedicateTo;
                    MainActivity.self.delayPlaylistAction(dedicateTo != 0 ? DEDICATE : v.getId(), song);
                    dialog.dismiss();
                    backIfPickSong();
                    break;

                case R.id.add_to_queue:
                    MainActivity.self.delayPlaylistAction(v.getId(), song);
                    dialog.dismiss();
                    backIfPickSong();
                    break;

                case R.id.add_to_favorites:
                    JalsatraAPI.addToFavorites(
                            FD.json().build(
                                    new SubJson("song_id", song.getMooziId())
                            ),
                            addToFavoriteResponse);
                    break;
                case R.id.share_song:
                    // ShareSongAlert shows its own dialog from its constructor, so this one is
                    // closed rather than stacked under it.
                    new ShareSongAlert(context, song);
                    dialog.dismiss();
                    break;
                case R.id.close:
                    dialog.dismiss();
                    break;
                case R.id.preview_song:
                    previewSong();
                    break;
            }
        }
    };

    /**
     * Passed to RechargeAlert, which calls it after dismissing itself, so both dialogs close
     * before the plans screen opens.
     */
    ConfirmAlert.OnConfirmation rechargeConfirm = new ConfirmAlert.OnConfirmation() {
        @Override
        public void onConfirm() {
            dialog.dismiss();
        }
    };

    /**
     * Toggles a preview of at most ten seconds that starts 30% into the track.
     */
    private void previewSong() {

        if (previewView.getAlpha() != 1) return;

        if(isPlaying == false){
            playingId = UUID.randomUUID();
            isPlaying = true;
            final UUID uuid = playingId;
            int duration = mediaPlayer.getDuration();
            // Example: a track with duration 200000 ms starts at 60000 ms.
            float initPos = duration*0.3f;
            mediaPlayer.seekTo((int)initPos);
            mediaPlayer.start();
            previewIcon.setImageResource(R.drawable.ic_pause);
            // A new UUID per start means a pause-and-replay within ten seconds leaves the earlier
            // timer with a stale id, so it does nothing.
            new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mediaPlayer == null) return;
                            if (uuid == playingId) {
                                mediaPlayer.pause();
                                isPlaying = false;
                                previewIcon.setImageResource(R.drawable.ic_play_alt);
                            }
                        }
                    },
                    10000);
        } else {
            isPlaying = false;
            mediaPlayer.pause();
            previewIcon.setImageResource(R.drawable.ic_play_alt);
        }
    }

    /**
     * Both outcomes close the dialog. On success a confirmation alert follows; on failure an alert
     * appears only for the "already_in_playlist" message, and other failures close silently.
     */
    ResponseHandler suggestResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            dialog.dismiss();
            new TextAlert(
                    context,
                    context.getString(R.string.suggest_added_title),
                    context.getString(R.string.suggest_added)
            );
        }

        @Override
        public void onFailure(JSONObject response) {
            if(response.optString("message").equals("already_in_playlist")) {
                new TextAlert(
                        context,
                        context.getString(R.string.suggest_added_title),
                        context.getString(R.string.already_in_playlist)
                );
            }
            dialog.dismiss();
        }
    };

    /**
     * Adds the song to the local favorites list only after the server accepts it, so the list
     * tracks server state.
     */
    ResponseHandler addToFavoriteResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            dialog.dismiss();
            DB.favorites.add(song);
        }

        @Override
        public void onFailure(JSONObject response) {
            dialog.dismiss();
        }
    };

    /**
     * Target of a dedication; 0 means a plain pick. render and the play-now branch both read it.
     */
    private long dedicateTo;

    public PickSongAlert(Context context, Song song) {
        this(context, song, 0);
    }

    /**
     * All work happens in the constructor. The dialog shows and the stream request starts as soon
     * as the object is built.
     */
    public PickSongAlert(Context context, Song song, long dedicateTo) {
        this.context = context;
        this.song = song;
        this.dedicateTo = dedicateTo;
        imageLoader = ImageLoader.getInstance();
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        render();
    }

    protected void render() {
        View layout = layoutInflater.inflate(R.layout.alert_pick_song, null);

        TextView name = layout.findViewById(R.id.name);
        TextView artist = layout.findViewById(R.id.artist);

        ImageView image = layout.findViewById(R.id.image);
        previewIcon = layout.findViewById(R.id.preview_icon);

        previewView = layout.findViewById(R.id.preview_song);

        // In dedicate mode only play-now stays reachable among the paid actions, relabelled as the
        // dedicate action.
        if (dedicateTo != 0) {
            FD.view(layout).get(R.id.suggest_to_play).setVisibility(View.GONE);
            FD.view(layout).get(R.id.add_to_queue).setVisibility(View.GONE);
            ((TextView)FD.view(layout).get(R.id.play_it_now_text)).setText(R.string.dedicate_song);
        }

        name.setText(song.getName());
        artist.setText(song.getArtistName());

        imageLoader.displayImage(song.getPhoto(), image, Jalsatra.imageDisplayOptionsSong);

        FD.view().multiClick(layout, click, R.id.suggest_to_play, R.id.add_to_queue, R.id.play_it_now, R.id.add_to_favorites, R.id.share_song, R.id.preview_song, R.id.close);

        // A song already in DB.favorites gets a dimmed favorite button with clicks disabled. This
        // runs after multiClick, so it overrides the clickability multiClick set up.
        View favoriteView = FD.view(layout).get(R.id.add_to_favorites);
        boolean isFavorite = DB.getById(DB.favorites, song.getMooziId()) != null;
        favoriteView.setAlpha(isFavorite ? 0.5f : 1f);
        favoriteView.setClickable(isFavorite == false);

        dialog = new AlertDialog.Builder(context).setView(layout).show();
        // The dismiss listener is attached after show(); every close path, including the button
        // branches above, reaches onDismiss.
        dialog.setOnDismissListener(onDismiss);

        // Started last, so the layout and previewView already exist when the response arrives.
        JalsatraAPI.stream(song.getMooziId(), streamResponse);
    }

    DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            // The player is released, playing or not. Clearing playingId makes any pending
            // auto-pause a no-op.
            mediaPlayer.release();
            playingId = null;
        }
    };

    /**
     * Goes back only when the content area is showing PickSongFragment.
     */
    private void backIfPickSong() {
        Fragment currentFragment = MainActivity.self.shown(R.id.content);

        if(currentFragment instanceof PickSongFragment){
            MainActivity.self.navigateUp();
        }
    }

    /**
     * Action code passed to delayPlaylistAction for dedications. It sits alongside the R.id values
     * used as action codes for the other actions.
     */
    public static final int DEDICATE = 15513;

    /**
     * Callback contract for reporting a chosen action on a song; the ACTION_ constants are its
     * action codes.
     */
    public interface PickAction {
        int ACTION_SUGGEST = 0;
        int ACTION_ADD_QUEUE = 1;
        int ACTION_PLAY_NOW = 2;
        int ACTION_FAVORITES = 3;
        int ACTION_SHARE = 4;
        int ACTION_PREVIEW = 5;

        void onPickAction(int action, Song song);
    }

}
