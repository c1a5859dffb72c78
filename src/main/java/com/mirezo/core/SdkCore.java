/*
 * Fetches the app's remote config over HTTP on a worker thread, copies four of its fields into the
 * process-wide AppConfig, and reports success or failure to the caller's callback. init keeps a
 * Runnable that repeats the whole call with the same arguments. afterInit posts that Runnable on
 * the main looper after REFRESH_INTERVAL_MS, so it relies on an earlier init having set it.
 */
package com.mirezo.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import common.AppConfig;
import common.AppLog;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks the SDK server, whose address the manifest's meta-data SERVER_URL_KEY gives, for the app's
 * remote config and fills AppConfig from the answer. The config is fetched again REFRESH_INTERVAL_MS
 * after each init callback.
 */
public final class SdkCore {

    public static final String SERVER_URL_KEY = "com.mirezo.sdk.SERVER_URL";
    public static final long REFRESH_INTERVAL_MS = 5 * 60 * 1000;

    public interface InitCallback {
        void onInit(boolean success);
    }

    private static Runnable lastInit;

    /** Fetches the config on a background thread; the callback runs on that thread. */
    public static void init(Context context, String pkgName, String appName, String apiKey, InitCallback callback) {
        // Only the latest call is kept, so a refresh always repeats the most recent init's
        // arguments and callback.
        lastInit = () -> init(context, pkgName, appName, apiKey, callback);
        // fetchConfig catches every Exception, so the callback runs on this worker thread with
        // true or false instead of the thread dying.
        new Thread(() -> callback.onInit(fetchConfig(context, pkgName, appName, apiKey)), "SdkCore-init").start();
    }

    /** Schedules the next fetch of the same config, with the same arguments and callback. */
    public static void afterInit(Context context) {
        // The Runnable is read when it is posted. When it runs, it calls init again, which starts
        // a new fetch but does not itself schedule another one.
        new Handler(Looper.getMainLooper()).postDelayed(lastInit, REFRESH_INTERVAL_MS);
    }

    private static boolean fetchConfig(Context context, String pkgName, String appName, String apiKey) {
        try {
            // When the manifest has no meta-data, metaData is null and the resulting exception is
            // caught below as a failed init.
            String server = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(SERVER_URL_KEY);
            String url = Uri.parse(server).buildUpon().appendPath("config")
                    .appendQueryParameter("pkg", pkgName)
                    .appendQueryParameter("appName", appName)
                    .appendQueryParameter("apiKey", apiKey)
                    .build().toString();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                int code = conn.getResponseCode();
                // Any non-200 answer, such as a 404 for an app with no config, leaves AppConfig as
                // it was.
                if (code != HttpURLConnection.HTTP_OK) {
                    AppLog.warn("SdkCore", "no config for " + pkgName + ", code=" + code);
                    return false;
                }
                JSONObject answer;
                try (InputStream in = conn.getInputStream()) {
                    // The "\\A" delimiter makes next() return the whole body as one token. An
                    // empty body throws, which is caught below.
                    answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                }
                // A missing "config" object throws here, before any field is written.
                JSONObject config = answer.getJSONObject("config");
                AppConfig cfg = AppConfig.INSTANCE;
                cfg.verified = answer.optBoolean("verified", false);
                // Every successful fetch rewrites all four fields. A key left out of a newer
                // config goes back to its default here (showBall true, ballOptions null,
                // remoteHookType 0) rather than keeping the old value.
                cfg.showBall = config.optBoolean("showBall", true);
                cfg.ballOptions = config.optJSONObject("ballOptions");
                cfg.remoteHookType = config.optInt("remoteHookType", 0);
                AppLog.info("SdkCore", "config for " + pkgName + ": " + answer);
                return true;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            AppLog.error("SdkCore", "init error", e);
            return false;
        }
    }
}
