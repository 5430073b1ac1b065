// Stand-in for the Facebook SDK's CallbackManager (Facebook can't be reached here): it holds, per
// request code, what to do with the result of the stand-in's sign-in or share screen, which the
// app hands on from its onActivityResult.
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Turns an activity result into a FacebookCallback call. */
    public interface ResultHandler {
        void onResult(int resultCode, Intent data);
    }

    private final SparseArray<ResultHandler> handlers = new SparseArray<>();

    private CallbackManager() {
    }

    /** Used by the stand-in's LoginManager and dialogs; the newest registration for a code wins. */
    public void register(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    /** Returns whether the result belonged to a registered Facebook request. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) return false;
        handler.onResult(resultCode, data);
        return true;
    }
}
