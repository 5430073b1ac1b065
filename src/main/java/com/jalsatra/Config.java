/*
 * Gathers app-wide static helpers: configuration values read from the bundled config.properties
 * asset, keyboard toggling, hashing, JSON conversion, and date and relative-time text. The init
 * overloads must run before getParameter, getString or getDimen, which read mContext, and getColor
 * returns 0 until an activity has been passed in. getBool and getInt build on the string reader,
 * and getTimeDiff depends on MainActivity.self and API.timeDiff.
 */
package com.jalsatra;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalsatra.activities.MainActivity;
import com.jalsatra.api.API;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.json.JSONArray;

public class Config {
    private static final String TAG = "Jalsatra.Config";
    public static View.OnClickListener defaultClick = v -> {/* do nothing */};
    private static Context mContext;
    private static Activity mActivity;
    public static final String PUBLIC_KEY   = "publicKey";
    public static final String PRIVATE_KEY  = "privateKey";
    public static final String USER_ID      = "userId";
    public static final String CABLE_TOKEN  = "cableToken";
    public static final String LAST_LOGIN   = "lastLogin";

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * An activity also fills mContext only when no context was given before, so an earlier
     * init(Context) call keeps precedence.
     */
    public static void init(Activity activity) {
        mActivity = activity;
        if (mContext == null) {
            mContext = activity;
        }
    }

    /**
     * If either key is absent from config.properties, string concatenation inserts the text null
     * in its place.
     */
    public static String getWebsocketUrl() {
        return "wss://app." + getParameter("api.url") + getParameter("actioncable.path");
    }

    public static Context getContext() {
        return mContext;
    }


    public static String getParameter(String key) {
        return getParameter(key, null, null);
    }

    public static String getParameter(Application application, String key) {
        return getParameter(key, null, application);
    }

    /**
     * Opens and parses the asset on every call, with no caching, and closes the stream on every
     * path. The application argument allows a read before init has set mContext; a read failure
     * yields defaultValue, which the public overloads pass as null.
     */
    private static String getParameter(String key, String defaultValue, Application application) {
        InputStream inputStream = null;
        try {
            if (application == null) {
                inputStream = mContext.getAssets().open("config.properties");
            } else {
                inputStream = application.getAssets().open("config.properties");

            }
            Properties properties = new Properties();
            properties.load(inputStream);
            return properties.getProperty(key, defaultValue);
         } catch (IOException e) {
            Log.e(TAG, "Filed open config file.");
            e.printStackTrace();
            return defaultValue;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only the exact strings 1 or true count as true, so yes, TRUE or 0 all give false, while a
     * missing key gives defaultValue.
     */
    private static boolean getParameter(String key, boolean defaultValue) {
        String val = getParameter(key);
        if (val == null) {
            return defaultValue;
        }
        if (val.equals("1") || val.equals("true")) {
            return true;
        }

        return false;
    }

    public static boolean getBool(String key) {
        return getParameter(key, false);
    }

    /**
     * A missing key gives null, which parseInt rejects like any non-numeric text, so both cases
     * return -1; the error is logged only when api.log is true.
     */
    public static int getInt(String key) {
        String val = getParameter(key);
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            if (getBool("api.log")) {
                Log.e(TAG, "Filed to convert parameter to int. Key: " + key + ", Value: " + val);
            }
            e.printStackTrace();
            return -1;
        }
    }

    public static void showKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    };

    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Returns the digest as 64 lowercase hex characters, or null if hashing fails.
     */
    public static String hashToSha256(String str) {
        MessageDigest digest = null;

        try {
            digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a signed byte such as -1 into 255, giving ff; a byte of
                // 10 gives the single digit a, padded below to 0a.
                String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return  hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean JSONArrayHas(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i ++) {
            // optString compares each element's string form, so a numeric 5 matches the value 5.
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static String getString(int res) {
        return mContext.getString(res);
    }

    /**
     * Both Windows and Unix line endings become one break tag each; a lone carriage return is left
     * unchanged.
     */
    public static String nl2br(String s){
        return s.replaceAll("(\r\n|\n)", "<br />");
    }

    public static int getColor(int res) {

        if (mActivity == null) {
            return 0;
        }

        return mActivity.getResources().getColor(res);
    }

    public static org.json.JSONObject convertJson(com.google.gson.JsonObject jsonObject) {

        org.json.JSONObject json;
        try {
            json = new org.json.JSONObject(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return json;
    }

    /**
     * Scales the one-dp dimension resource, so getDimen(8) gives the pixel size of 8dp on the
     * current screen.
     */
    public static float getDimen(int multiply) {
        return mContext.getResources().getDimension(R.dimen.oneDp) * multiply;
    }

    /**
     * Expects milliseconds and a numeric zone offset such as +0000; if parsing fails, the calendar
     * still holds the current time.
     */
    public static Calendar parseDate(String date) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        try {
            calendar.setTime(dateFormat.parse(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return calendar;
    }

    public static String getTimeDiff(Calendar from) {

        if (from == null) {
            return "";
        }

        Activity activity = MainActivity.self;

        // Elapsed milliseconds are adjusted by API.timeDiff and truncated to whole seconds; zero
        // or negative results fall to the few-seconds text.
        long timeDiff = Calendar.getInstance().getTimeInMillis() - from.getTimeInMillis() + API.timeDiff;
        timeDiff /= 1000;

        if (timeDiff < 1) {
            return activity.getResources().getString(R.string.few_seconds_ago);
        } else if (timeDiff < 60) {
            return timeDiff + " " + activity.getResources().getQuantityString(R.plurals.seconds_ago, (int)timeDiff);
        }

        // Integer division runs before Math.round sees the value, so units truncate: 119 seconds
        // gives 1 minute, and 90000 seconds becomes 1500 minutes, 25 hours, then 1 day.
        timeDiff = Math.round(timeDiff / 60);
        if (timeDiff < 60) {
            return timeDiff + " " + activity.getResources().getQuantityString(R.plurals.minutes_ago, (int)timeDiff);
        }

        timeDiff = Math.round(timeDiff / 60);
        if (timeDiff < 24) {
            return timeDiff + " " + activity.getResources().getQuantityString(R.plurals.hours_ago, (int)timeDiff);
        }

        timeDiff = Math.round(timeDiff / 24);
        if (timeDiff < 30) {
            return timeDiff + " " + activity.getResources().getQuantityString(R.plurals.days_ago, (int)timeDiff);
        }

        // Months count as 30 days and years as 12 such months, so 400 days give 13 months and then
        // 1 year.
        timeDiff = Math.round(timeDiff / 30);
        if (timeDiff < 12) {
            return timeDiff + " " + activity.getResources().getQuantityString(R.plurals.months_ago, (int)timeDiff);
        }

        timeDiff = Math.round(timeDiff / 12);

        return timeDiff + " " + activity.getResources().getQuantityString(R.plurals.years_ago, (int)timeDiff);
    }
}
