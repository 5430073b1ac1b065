package com.ralvovio.framework;

import android.content.Context;

/**
 * The application starts the framework once, from its onCreate, before any FD call.
 */
public class RalvoVio {
    public static void init(Context context) {
        FD.init(context.getApplicationContext());
    }
}
