// Stand-in for the Facebook SDK's Messenger dialog (Facebook can't be reached here): like the
// stand-in ShareDialog, under its own request code.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class MessageDialog {
    static final int REQUEST_CODE = 0xFB03;

    private final Activity activity;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        callbackManager.register(REQUEST_CODE, ShareDialog.resultHandler(callback));
    }

    public void show(ShareLinkContent content) {
        ShareDialog.start(activity, content, REQUEST_CODE);
    }
}
