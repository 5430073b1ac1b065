/*
 * Sets up app-wide services when the process starts: MultiDex first, then config, networking,
 * image loading, a replacement serif font, Firebase, Stripe payments, a crash handler that reports
 * to Sentry and exits, and background beacon jobs. It also offers shared image display options
 * that use one placeholder drawable for loading, failure and empty URIs.
 */
package com.jalsatra;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobManagerCreateException;
import com.ralvovio.framework.RalvoVio;
import com.google.firebase.FirebaseApp;
import com.jalsatra.api.API;
import com.jalsatra.beacon.BeaconJobCreator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.stripe.android.PaymentConfiguration;

import dagger.hilt.android.HiltAndroidApp;

import io.sentry.Sentry;

import java.lang.reflect.Field;

@HiltAndroidApp
public class Jalsatra extends Hilt_Jalsatra {
    /**
     * Built when the class loads; the four option sets differ only in their placeholder drawable.
     */
    public static DisplayImageOptions imageDisplayOptionsVenue = Jalsatra.getImageDisplayOptions(R.drawable.ic_home);
    public static DisplayImageOptions imageDisplayOptionsSong = Jalsatra.getImageDisplayOptions(R.drawable.ic_music_placeholder);
    public static DisplayImageOptions imageDisplayOptionsUser = Jalsatra.getImageDisplayOptions(R.drawable.ic_user_placeholder);
    public static DisplayImageOptions imageDisplayOptionsNotification = Jalsatra.getImageDisplayOptions(R.drawable.ic_notification);

    /**
     * Prints the trace, sends it to Sentry, then ends the process with status 1, so an uncaught
     * exception never leaves the app running.
     */
    Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (thread, e) -> {
        e.printStackTrace();
        Sentry.captureException(e);
        System.exit(1);
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs before onCreate, so classes from secondary dex files can load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RalvoVio.init(this);


        // Config must be ready before API and before the Stripe key is read from it below.
        Config.init(getApplicationContext());
        // configure API
        API.init(getApplicationContext());

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        // The image loader has to be configured before any image is displayed through it.
        ImageLoader.getInstance().init(config);

        setGlobalFont();

        FirebaseApp.initializeApp(this);
        
        PaymentConfiguration.init(Config.getParameter("stripe.key"));

        // Installed only after the steps above, so a failure during them does not reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        // ### START BEACON
        try {
            // If JobManager cannot be created, the exception is printed and startup continues
            // without beacon jobs.
            JobManager.create(this).addJobCreator(new BeaconJobCreator());
        } catch (JobManagerCreateException e) {
            e.printStackTrace();
        }
        // ### STOP BEACON
    }


    /**
     * Swaps the static Typeface.SERIF through reflection, so views asking for serif get the
     * bundled font. Any failure, such as a missing asset or an inaccessible field, is logged and
     * the system font stays.
     */
    private void setGlobalFont() {
        try {
            Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/MyriadProRegular.ttf");
            final Field defaultTf = Typeface.class.getDeclaredField("SERIF");
            defaultTf.setAccessible(true);
            defaultTf.set(null, tf);
        }
        catch (Exception e) {
            Log.e("e", "Can not set custom font");
        }
    }


    public static DisplayImageOptions getImageDisplayOptions(int drawable){
        return new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(drawable)
                .showImageOnLoading(drawable)
                .showImageForEmptyUri(drawable)
                .build();
    }
}
