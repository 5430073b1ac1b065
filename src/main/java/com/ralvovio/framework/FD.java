package com.ralvovio.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ralvovio.framework.helpers.JsonHelper;
import com.ralvovio.framework.helpers.PrefsHelper;
import com.ralvovio.framework.helpers.ScreenHelper;
import com.ralvovio.framework.helpers.StorageHelper;
import com.ralvovio.framework.helpers.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The framework's front door: views, preferences, JSON, screen, storage, toasts and logs. Every
 * member that needs a context uses the application context handed over by RalvoVio.init.
 */
public class FD {
    private static final String TAG = "FD";
    private static Context context;
    private static PrefsHelper prefs;

    static void init(Context applicationContext) {
        context = applicationContext;
        prefs = new PrefsHelper(applicationContext);
    }

    public static ViewHelper view() {
        return new ViewHelper(null, null);
    }

    public static ViewHelper view(View root) {
        return new ViewHelper(root, null);
    }

    public static ViewHelper view(Activity activity) {
        return new ViewHelper(null, activity);
    }

    public static PrefsHelper prefs() {
        return prefs;
    }

    public static JsonHelper json() {
        return new JsonHelper();
    }

    public static ScreenHelper screen() {
        return new ScreenHelper(context);
    }

    public static StorageHelper storage() {
        return new StorageHelper(context);
    }

    public static void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void toast(int res) {
        Toast.makeText(context, res, Toast.LENGTH_SHORT).show();
    }

    public static int color(int res) {
        return ContextCompat.getColor(context, res);
    }

    /**
     * A new empty JPEG file in the app's external pictures folder, named by the current time.
     */
    public static File createImageFile() throws IOException {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + time + "_", ".jpg", dir);
    }

    /**
     * print, p and e log their arguments joined by spaces, at info, debug and error level.
     */
    public static void print(Object... args) {
        Log.i(TAG, join(args));
    }

    public static void p(Object... args) {
        Log.d(TAG, join(args));
    }

    public static void e(Object... args) {
        Log.e(TAG, join(args));
    }

    private static String join(Object[] args) {
        StringBuilder text = new StringBuilder();
        for (Object arg : args) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(arg);
        }
        return text.toString();
    }
}
