// Stand-in for Firebase's app object (Firebase can't be reached here): it keeps the application
// context for the stand-in FirebaseInstanceId.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /** The app made by initializeApp; for the stand-in's own classes. */
    public static synchronized Context context() {
        if (instance == null) throw new IllegalStateException("FirebaseApp is not initialized");
        return instance.context;
    }
}
