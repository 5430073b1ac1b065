/*
 * Static HTTP layer that the endpoint classes in this package call. It builds the base URLs from
 * Config and creates a fresh AsyncHttpClient for each request. It can log the request, attaches
 * authentication headers, and sends GET, POST, PUT or DELETE to URLv2 plus a relative path.
 * Authentication is chosen per call: either an X-token hash of the body and a configured token, or
 * an HMAC signature over the path and body keyed by the stored key pair. init must run before any
 * request, because the URL fields and the stored Context are set only there; until then Java
 * string concatenation would build URLs that start with "null".
 */
package com.jalsatra.api;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.ralvovio.framework.FD;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.jalsatra.BuildConfig;
import com.jalsatra.Config;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.net.URLEncoder;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class API {

    /**
     * Passed to the client by every request method; only init(Context) sets it, so it holds
     * whichever Context was passed last.
     */
    private static Context context;
    public static long timeDiff;

    public API(Context context){
        init(context);
    }

    /**
     * Stores the Context, then builds the URLs from the "api.url" parameter. The constructor
     * delegates here, so creating any API or JalsatraAPI instance resets the shared static state.
     */
    public static void init(Context c){
        context = c;
        init("api.url");
    }

    public static void init(String conf){
        DOMAIN = "https://app." + Config.getParameter(conf);
        URL = DOMAIN + Config.getParameter("api.path");
        URLv2 = DOMAIN + Config.getParameter("api.path_v2");
    }

    protected static String DOMAIN;
    protected static String URL;
    protected static String URLv2;

    /**
     * A new client per request keeps headers added by addHeaders from carrying over into other
     * calls. The false argument leaves the library's no-HTTP-response workaround off, 80 and 443
     * are the HTTP and HTTPS ports, and the timeout is 60 000 ms.
     */
    protected static AsyncHttpClient getClient(){
        final AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(60000);
        // Callers encode their URLs; the client's own pass would decode escapes such as %26 again.
        client.setURLEncodingEnabled(false);
        return client;
    }

    /**
     * Fallback that post and put use when the caller passes a null handler; success responses are
     * ignored.
     */
    public static com.ralvovio.framework.api.ResponseHandler simpleResponseHandler = new com.ralvovio.framework.api.SimpleResponseHandler(){
        @Override
        public void onSuccess(JSONObject response){}
    };

    protected static RequestHandle get(String url, com.ralvovio.framework.api.ResponseHandler rh){
        return get(url, rh, false);
    }

    protected static RequestHandle get_v2(String url, com.ralvovio.framework.api.ResponseHandler rh){
        return get_v2(url, rh, false);
    }

    /**
     * Signs the relative path with an empty body and requests URLv2 plus that path; access_token
     * switches from the HMAC headers to the X-token header.
     */
    protected static RequestHandle get(String url, com.ralvovio.framework.api.ResponseHandler rh, boolean access_token){
        logRequest(url, new JSONObject());
        AsyncHttpClient client = getClient();
        addHeaders(client, url, "", access_token);
        return client.get(context, URLv2 + url, rh);
    }

    protected static RequestHandle get_v2(String url, com.ralvovio.framework.api.ResponseHandler rh, boolean access_token){
        logRequest(url, new JSONObject(), URLv2);
        AsyncHttpClient client = getClient();
        addHeaders(client, url, "", access_token);
        return client.get(context, URLv2 + url, rh);
    }

    protected static RequestHandle post(String url, com.ralvovio.framework.api.ResponseHandler rh){
        return post(url, null, rh, false);
    }

    protected static RequestHandle post_v2(String url, com.ralvovio.framework.api.ResponseHandler rh){
        return post_v2(url, null, rh);
    }

    /**
     * Signs the form parameters as RequestParams.toString() renders them and sends them as a form
     * body; unlike the JSON overloads, it does not call logRequest.
     */
    protected static RequestHandle post(String url, RequestParams params, com.ralvovio.framework.api.ResponseHandler rh){
        AsyncHttpClient client = getClient();
        addHeaders(client, url, params.toString(), false);
        return client.post(context, URLv2 + url, params, rh == null ? simpleResponseHandler : rh);
    }

    protected static RequestHandle post(String url, JSONObject params, com.ralvovio.framework.api.ResponseHandler rh){
        return post(url, params, rh, false);
    }

    protected static RequestHandle post_v2(String url, JSONObject params, com.ralvovio.framework.api.ResponseHandler rh){
        return post_v2(url, params, rh, false);
    }

    protected static RequestHandle put(String url, com.ralvovio.framework.api.ResponseHandler rh){
        return put(url, new RequestParams(), rh);
    }

    /**
     * The signature covers the path only, because addHeaders turns the null body into an empty
     * string, so form fields or files in params are not part of it.
     */
    protected static RequestHandle put(String url, RequestParams params, com.ralvovio.framework.api.ResponseHandler rh){
        logRequest(url, new JSONObject());
        AsyncHttpClient client = getClient();
        addHeaders(client, url, null, false);
        return client.put(context, URLv2 + url, params, rh == null ? simpleResponseHandler : rh);
    }

    /**
     * The signed string and the sent UTF-8 entity both come from params.toString() and go out as
     * application/json. A null params sends no entity and signs the path alone.
     */
    protected static RequestHandle put(String url, JSONObject params, com.ralvovio.framework.api.ResponseHandler rh){
        logRequest(url, params);
        AsyncHttpClient client = getClient();
        addHeaders(client, url, params != null ? params.toString() : null, false);
        return client.put(context, URLv2 + url, params != null ? convertJsonToEntity(params) : null, "application/json", rh == null ? simpleResponseHandler : rh);
    }

    protected static RequestHandle delete(String url, com.ralvovio.framework.api.ResponseHandler rh){
        logRequest(url, new JSONObject());
        AsyncHttpClient client = getClient();
        addHeaders(client, url, "", false);
        return client.delete(context, URLv2 + url, rh);
    }

    /**
     * Main JSON POST behind most endpoint wrappers; it signs like the JSON put and adds the
     * X-token option.
     */
    protected static RequestHandle post(String url, JSONObject params, com.ralvovio.framework.api.ResponseHandler rh, boolean access_token){
        logRequest(url, params);
        AsyncHttpClient client = getClient();
        addHeaders(client, url, params != null ? params.toString() : null, access_token);
        return client.post(context, URLv2 + url, params != null ? convertJsonToEntity(params) : null, "application/json", rh == null ? simpleResponseHandler : rh);
    }

    protected static RequestHandle post_v2(String url, JSONObject params, com.ralvovio.framework.api.ResponseHandler rh, boolean access_token){
        logRequest(url, params, URLv2);
        AsyncHttpClient client = getClient();
        addHeaders(client, url, params != null ? params.toString() : null, access_token);
        return client.post(context, URLv2 + url, params != null ? convertJsonToEntity(params) : null, "application/json", rh == null ? simpleResponseHandler : rh);
    }

    private static void logRequest(String url, JSONObject params){
        logRequest(url, params, URLv2);
    }

    /**
     * Writes nothing unless the "api.log" flag is set; a null body is logged as the text null
     * rather than calling toString on it.
     */
    private static void logRequest(String url, JSONObject params, String URLVersion){

        if (params == null){
            if (Config.getBool("api.log"))
                Log.i("Jalsatra.API.log", "URL: " + URLVersion + url + "; Entity: null");
            return;
        }

        if (Config.getBool("api.log"))
            Log.i("Jalsatra.API.log", "URL: " + URLVersion + url + "; Entity: " + params.toString());
    }

    /**
     * Builds a one-key object; if put throws, the exception is only printed and the object is
     * returned as it stands.
     */
    protected static JSONObject getSimpleJson(String key, String value){
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null when the entity cannot be built, and the caller then sends the request without
     * a body.
     */
    protected static HttpEntity convertJsonToEntity(JSONObject json){
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF-8");
        } catch (Exception e){
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * With access_token, only X-token is added. Otherwise, if either stored key is missing, the
     * method returns before adding any header, so the request goes out unsigned and without device
     * info. With both keys present, the signed string is "/" + url + body: url "favorites" with
     * body {"id":"5"} gives "/favorites{"id":"5"}", and calcHmac then puts the public key in front
     * of it.
     */
    private static void addHeaders(AsyncHttpClient client, String url, String params, boolean access_token){
        if (params == null)
            params = "";

        // Access token
        if (access_token) {
            // The configured token is appended after the body before hashing, so any change to the
            // body string changes the header.
            String token = Config.hashToSha256(params + Config.getParameter("api.token"));
            if (Config.getBool("api.log"))
                Log.i("token", token);
            client.addHeader("X-token", token);

        // HMAC auth
        } else {
            if (FD.prefs().get("publicKey") == null || FD.prefs().get("privateKey") == null){
                if (Config.getBool("api.log"))
                    Log.i("Jalsatra.API.log", "hmac ommited, publicKey or privateKey is null");
                return;
            }
            if (Config.getBool("api.log")){
                Log.i("X-path", "/"+url);
                Log.i("X-data", params);
                Log.i("X-public", FD.prefs().get("publicKey"));
                Log.i("X-hmac", calcHmac("/"+url+params));
            }

            Log.i("X-info", getAppInfo());

            client.addHeader("jalsatra-public", FD.prefs().get("publicKey"));
            client.addHeader("jalsatra-hmac", calcHmac("/"+url+params));
            client.addHeader("jalsatra-device", getAppInfo());
        }
    }

    /**
     * Holds the app version name, the constant "android", the default Locale and the OS release.
     * NO_WRAP keeps the Base64 text on one line, as a header value needs, because the default
     * flags insert line breaks.
     */
    private static String getAppInfo(){
        JSONObject obj = new JSONObject();
        try {
            obj.put("app_version", BuildConfig.VERSION_NAME);
            obj.put("device_type", "android");
            obj.put("locale", Locale.getDefault());
            obj.put("system_version", Build.VERSION.RELEASE);
        } catch (JSONException e){
            e.printStackTrace();
        }
        Log.i("json", obj.toString());

        return Base64.encodeToString(obj.toString().getBytes(), Base64.NO_WRAP);
    }

    /**
     * Computes HMAC-SHA256 keyed by the stored private key over the public key followed by data.
     * The result is lowercase hex with two characters per byte, so the 32-byte digest gives 64
     * characters. Any exception is printed and null is returned, for example when a key is
     * missing. Both strings become bytes through the platform default charset.
     */
    private static String calcHmac(String data) {
        try {
            String HMAC_SHA256 = "HmacSHA256";
            Mac sha256_HMAC = Mac.getInstance(HMAC_SHA256);
            SecretKeySpec secret_key = new SecretKeySpec(FD.prefs().get("privateKey").getBytes(), sha256_HMAC.getAlgorithm());
            sha256_HMAC.init(secret_key);
            data = FD.prefs().get("publicKey") + data;
            byte[] hash = sha256_HMAC.doFinal(data.getBytes());
            StringBuffer result = new StringBuffer();
            // Masking with 0xff maps a negative byte into 0–255 before toHexString: byte -1
            // becomes 255, giving "ff", and byte 10 gives "a", which the check below pads to "0a".
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    result.append('0');
                }
                result.append(hex);
            }
            return result.toString();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * URL-encodes text, turns the encoder's "+" for spaces into "%20", then deletes every run of
     * characters other than letters, digits, "%" and whitespace. For "a&b c" the encoder yields
     * "a%26b+c", which becomes "a%26b%20c" and passes the filter. For "x.y" the encoder leaves the
     * dot, so the result is "xy". If encoding throws, the filter runs on the raw text.
     */
    protected static String safeUrl(String text){
        try {
            text = URLEncoder.encode(text, "utf-8");
        } catch (Exception e){
            e.printStackTrace();
        }
        return text.replace("+", "%20").replaceAll("[^a-zA-Z0-9%\\s]+", "");
    }

    public static boolean isLoading(){
        return false;
    }

}
