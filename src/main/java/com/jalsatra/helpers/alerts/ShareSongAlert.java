package com.jalsatra.helpers.alerts;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.JalsatraAPI;
import com.jalsatra.api.ResponseHandler;
import com.jalsatra.helpers.LoaderView;
import com.jalsatra.helpers.Util;
import com.jalsatra.models.Song;

import org.json.JSONObject;

/**
 * Shows a dialog for sharing one song by Facebook, Messenger, Twitter or a copied link. render
 * shows the dialog under a loader and requests the song's share URL. sharesResponse stores that
 * URL in the url field, which each share action reads when it is tapped. Successful Facebook and
 * Messenger shares are reported to the server with socialPost.
 */
public class ShareSongAlert {
    /**
     * Request code used when launching the Twitter activity, for matching its result in
     * MainActivity.
     */
    public static final int SHARE_TWITTER_REQUEST_CODE = 152135;

    protected Context context;
    protected final LayoutInflater layoutInflater;
    private AlertDialog dialog;
    private Song song;

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_facebook: shareViaFacebook();
                    break;
                case R.id.share_messenger: shareViaMessenger();
                    break;
                case R.id.share_twitter: shareViaTwitter();
                    break;
                // Copies the share URL as plain text with the label "jalsatra" and confirms with a
                // toast; the dialog stays open.
                case R.id.share_url:
                    ClipboardManager clipboard = (ClipboardManager) MainActivity.self.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("jalsatra", url);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(context, R.string.coppied_to_clipboard, Toast.LENGTH_SHORT).show();
                    break;
                case R.id.close:
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Shares the link through the Facebook share dialog in automatic mode. Its callback goes
     * through MainActivity.callbackManager, so MainActivity has to forward activity results to it.
     */
    private void shareViaFacebook() {

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        ShareDialog shareDialog = new ShareDialog(MainActivity.self);

        shareDialog.registerCallback(MainActivity.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                // Only a completed share is reported and closes the dialog; on cancel or error the
                // dialog stays open so the user can try another option.
                JalsatraAPI.socialPost("facebook", JalsatraAPI.simpleResponseHandler);
                dialog.dismiss();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

    }

    /**
     * Same flow as the Facebook share but through Messenger, reported to the server as
     * "messenger".
     */
    private void shareViaMessenger() {

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();

        MessageDialog messageDialog = new MessageDialog(MainActivity.self);

        messageDialog.registerCallback(MainActivity.callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                JalsatraAPI.socialPost("messenger", JalsatraAPI.simpleResponseHandler);
                dialog.dismiss();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        // Shows the Messenger dialog only when ShareDialog reports that link content can be
        // shared; otherwise the tap does nothing.
        if(ShareDialog.canShow(ShareLinkContent.class)){
            messageDialog.show(content);
        }
    }

    /**
     * Sends the URL straight to the Twitter app when it is installed; otherwise it opens the web
     * tweet page with the URL as its text.
     */
    private void shareViaTwitter() {
        Intent intent = null;
        boolean twitterInstalled = Util.isPackageExisted(context, "com.twitter.android");

        if (twitterInstalled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.twitter.android");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
        } else {
            Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        MainActivity.self.startActivityForResult(intent, SHARE_TWITTER_REQUEST_CODE);
        // Closes right after launching, whatever the outcome, since the result comes back to
        // MainActivity rather than here.
        dialog.dismiss();
    }

    /**
     * Holds the share link, which sharesResponse fills in.
     */
    private String url;

    ResponseHandler sharesResponse = new ResponseHandler() {
        @Override
        public void onSuccess(JSONObject response) {
            LoaderView.remove();
            url = response.optString("url");
        }

        // If the share link cannot be fetched, there is nothing to share, so the dialog closes and
        // an error toast is shown.
        @Override
        public void onFailure(JSONObject response) {
            dialog.dismiss();
            LoaderView.remove();
            Toast.makeText(MainActivity.self, R.string.unknown_error, Toast.LENGTH_SHORT).show();
        }
    };

    public ShareSongAlert(Context context, Song song) {
        this.context = context;
        this.song = song;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        render();
    }

    protected void render() {
        RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(R.layout.alert_share_song, null);

        TextView name = layout.findViewById(R.id.name);
        TextView artist = layout.findViewById(R.id.artist);
        ImageView image = layout.findViewById(R.id.image);

        name.setText(song.getName());
        artist.setText(song.getArtistName());

        Glide.with(context).load(song.getPhoto()).into(image);

        FD.view().multiClick(
                layout,
                click,
                R.id.share_facebook,
                R.id.share_messenger,
                R.id.share_twitter,
                R.id.share_url,
                R.id.close
        );

        dialog = new AlertDialog.Builder(context).setView(layout).show();
        // The loader is drawn over the dialog's own layout at half opacity while the share link is
        // fetched, and sharesResponse removes it.
        LoaderView.prepare(context, layout).alpha(0.5f).render();


        JalsatraAPI.shares(song.getMooziId(), sharesResponse);
        Log.i("mooziId", song.getMooziId());
    }

}
