/*
 * Shows share targets for the logged-in user's invitation link, but only when a user is logged in
 * and the link is non-empty. Otherwise nothing renders and dialog stays null. Every button shares
 * the same url field. The Facebook, Messenger, Twitter and clipboard actions go through
 * MainActivity.self, so that static activity must be set whenever a button is tapped.
 */
package com.jalsatra.helpers.alerts;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.ralvovio.framework.FD;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;
import com.jalsatra.helpers.Util;
import com.jalsatra.models.User;

/**
 * Share dialog for the logged-in user's invitation link. It stands alone rather than extending
 * JalsatraAlert.
 */
public class InviteFriendAlert {
    protected Context context;
    protected final LayoutInflater layoutInflater;
    private AlertDialog dialog;
    private String url;

    public InviteFriendAlert(Context context) {
        this.context = context;
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        User logged = User.getLogged();
        // The link must be non-null for a logged user, because length() is called on it directly.
        if (logged != null && logged.getInvitationLink().length() != 0) {
            url = logged.getInvitationLink();
            this.render();
        }
    }

    protected void render()
    {
        RelativeLayout layout = (RelativeLayout)layoutInflater.inflate(R.layout.alert_invite_friend, null);

        FD.view().multiClick(layout, click,
                R.id.share_facebook,
                R.id.share_messenger,
                R.id.share_twitter,
                R.id.share_url,
                R.id.close);

        // No setCancelable is applied, so back and outside taps close the dialog as well as the
        // close button.
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .show();
    }

    View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch ((view.getId())) {
                case R.id.share_facebook:
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(url))
                            .build();

                    // AUTOMATIC mode lets the Facebook SDK choose how to present the share dialog
                    // on the device.
                    ShareDialog shareDialog = new ShareDialog( MainActivity.self );
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);

                    break;
                case R.id.share_messenger:
                    shareViaMessenger();
                    break;
                case R.id.share_twitter:
                    shareViaTwitter();
                    break;
                case R.id.share_url:
                    ClipboardManager clipboard = (ClipboardManager) MainActivity.self.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The label is only the clip's description; the copied text is the url.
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

    public void shareViaMessenger() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.setType("text/plain");

        // Messenger Lite is checked first, then standard Messenger. If neither is installed, a
        // toast is shown and no intent is sent.
        if (Util.isPackageExisted(context,"com.facebook.mlite")) {
            intent.setPackage("com.facebook.mlite");
            intent.putExtra("com.facebook.mlite.extra.APPLICATION_ID", context.getString(R.string.facebook_app_id));
        } else if (Util.isPackageExisted(context, "com.facebook.orca")) {
            intent.setPackage("com.facebook.orca");
            intent.putExtra("com.facebook.orca.extra.APPLICATION_ID", context.getString(R.string.facebook_app_id));
        } else {
            Toast.makeText(context, R.string.no_messenger, Toast.LENGTH_SHORT).show();

            return;
        }

        // Both share methods use the same request code, 12314, so a result can't tell them apart.
        MainActivity.self.startActivityForResult(intent, 12314);
    }

    private void shareViaTwitter() {
        Intent intent;

        if (Util.isPackageExisted(context,"com.twitter.android")) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.twitter.android");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);

        } else {
            // Without the Twitter app, the link is concatenated directly into the text parameter
            // of Twitter's web intent and opened as a view intent.
            Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        MainActivity.self.startActivityForResult(intent, 12314);
    }
}
