// Stand-in for the Facebook SDK's share dialog (Facebook can't be reached here): show() starts the
// stand-in share screen (com.facebook.FacebookActivity) for a result; the result, handed to
// CallbackManager.onActivityResult, reaches the registered callback with the post id.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public enum Mode {
        /**
         * Only AUTOMATIC exists in this stub, while the SDK's Mode also offers NATIVE, WEB and
         * FEED.
         */
        AUTOMATIC
    }

    static final int REQUEST_CODE = 0xFB02;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /** Link content is what the stand-in shares. */
    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, resultHandler(callback));
    }

    public void show(ShareLinkContent content, Mode mode) {
        // The mode argument is ignored here, while the SDK's dialog uses it to pick how the share
        // is shown.
        start(activity, content, REQUEST_CODE);
    }

    static void start(Activity activity, ShareLinkContent content, int requestCode) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .setAction(FacebookActivity.ACTION_SHARE)
                .putExtra(FacebookActivity.EXTRA_URL, content.getContentUrl() == null ? null : content.getContentUrl().toString());
        activity.startActivityForResult(intent, requestCode);
    }

    static CallbackManager.ResultHandler resultHandler(FacebookCallback<Sharer.Result> callback) {
        return (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra(FacebookActivity.EXTRA_POST_ID) == null) {
                callback.onError(new FacebookException("Nothing was shared"));
            } else {
                callback.onSuccess(new Sharer.Result(data.getStringExtra(FacebookActivity.EXTRA_POST_ID)));
            }
        };
    }
}
