package com.mirezo.core;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import common.AppConfig;
import common.AppLog;
import touch.TouchHook;
import floatball.FloatingBall;
import speedpanel.SpeedEngine;

import java.lang.reflect.Method;

/**
 * Registers activity lifecycle callbacks when the provider is created at process start. The
 * provider serves no data: every CRUD method returns null or 0.
 */
public class ToolkitInit extends ContentProvider {

    public static Activity currentActivity;

    /**
     * Returns the last resumed activity. It is null before the first resume or after that activity
     * is destroyed.
     */
    public static Activity getTopActivity() { return currentActivity; }

    /**
     * Unlike the resume path, this switches only when the detected type differs from the current
     * one. Finishing activities are skipped, and errors are logged rather than thrown.
     */
    public static void reconcileHookType() {
        Activity activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            try {
                SpeedEngine engine = SpeedEngine.getInstance();
                int detected = SpeedEngine.detectHookType(activity);
                if (detected == engine.hookType) {
                    AppLog.info("SpeedEngine", "reconcileRemoteConfig skip, hookType=" + engine.hookType);
                } else {
                    engine.switchHookType(activity, detected, "reconcileRemoteConfig");
                }
            } catch (Throwable t) {
                AppLog.error("ToolkitInit", "reconcileHookTypeWithRemoteConfig", t);
            }
        }
    }

    public static void initSdk(Activity activity) {
        try {
            SpeedEngine.getInstance().init(activity);
            AppLog.info("ToolkitInit", "SpeedEngine init done");
        } catch (Exception e) {
            // An engine init failure does not stop SDK init below. It is logged only when
            // AppLog.enabled is set.
            if (AppLog.enabled) Log.e("ToolkitInit", "[Toolkit] SpeedEngine init error", e);
        }

        String pkgName = activity.getPackageName();
        String appName;
        try {
            ApplicationInfo ai = activity.getApplicationInfo();
            PackageManager pm  = activity.getPackageManager();
            appName = ai.loadLabel(pm).toString();
        } catch (Exception e) {
            appName = activity.getPackageName();
        }
        String apiKey = parseApiKeyFromFilledTemplate();

        SdkCore.init(activity.getApplicationContext(), pkgName, appName, apiKey, success -> {
            onInitCallback(activity, success);
        });
    }

    public static void onInitCallback(Activity activity, boolean success) {
        AppConfig cfg = AppConfig.INSTANCE;
        AppLog.info("ToolkitInit", "callInit callback success=" + success
                + ", verified=" + cfg.verified
                + ", showBall=" + cfg.isShowBall());

        // Reconciliation is posted to the main looper, so it runs on the UI thread whatever thread
        // the callback came from.
        new Handler(Looper.getMainLooper()).post(ToolkitInit::reconcileHookType);

        SdkCore.afterInit(activity.getApplicationContext());

        // The ball appears 3 s after init. If no usable activity exists then, one more attempt
        // follows 2 s later.
        new Handler(Looper.getMainLooper()).postDelayed(() -> showFloatingBall(), 3000);
    }

    public static void showFloatingBall() {
        // Turning the config off also removes a ball that is already showing.
        if (!AppConfig.INSTANCE.isShowBall()) {
            AppLog.warn("ToolkitInit", "hide floating ball by config");
            if (FloatingBall.current != null) {
                FloatingBall.current.dismiss();
                FloatingBall.current = null;
            }
            return;
        }
        Activity activity = currentActivity;
        if (activity == null || activity.isFinishing()) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> showFloatingBallRetry(), 2000);
            return;
        }
        FloatingBall.options = AppConfig.INSTANCE.ballOptions;
        FloatingBall.show(activity);
        AppLog.info("ToolkitInit", "floating ball shown activity=" + activity.getClass().getName());
    }

    /**
     * This is a single retry; it schedules nothing further if the activity is still missing.
     */
    public static void showFloatingBallRetry() {
        if (!AppConfig.INSTANCE.isShowBall()) {
            return;
        }
        Activity activity = currentActivity;
        if (activity != null && !activity.isFinishing()) {
            FloatingBall.options = AppConfig.INSTANCE.ballOptions;
            FloatingBall.show(activity);
            AppLog.info("ToolkitInit", "floating ball shown retry activity=" + activity.getClass().getName());
        }
    }

    /**
     * Strips trailing 'X' characters from the 49-character literal. With the shown literal, that
     * leaves "REPLACEME". If nothing is left, "default" is returned.
     */
    private static String parseApiKeyFromFilledTemplate() {
        final String raw = "REPLACEME" + "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
        // Must not exceed raw.length(), which is 9 + 40 = 49, or charAt throws.
        int end = 49;
        while (end > 0 && raw.charAt(end - 1) == 'X') end--;
        String v = end > 0 ? raw.substring(0, end).trim() : "";
        return v.isEmpty() ? "default" : v;
    }

    @Override
    public boolean onCreate() {
        Application app = (Application) getContext().getApplicationContext();
        if (app == null) return true;

        AppLog.info("ToolkitInit", "onCreate register lifecycle callbacks");

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private boolean initialized = false;

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
                // Tracks the most recently resumed activity. It is cleared on destroy only if it
                // still matches.
                currentActivity = activity;
                AppLog.info("ToolkitInit", "onActivityResumed activity=" + activity.getClass().getName());

                View decor = activity.getWindow().getDecorView();
                View content = activity.findViewById(android.R.id.content);
                // The decor view is preferred; the content view is used only when there is no
                // decor.
                View root = decor != null ? decor : content;
                if (root != null) {
                    root.setOnTouchListener((v, event) -> {
                        TouchHook.getInstance().handleTouch(event);
                        // Returning false leaves the event unconsumed, so the host still handles
                        // the touch.
                        return false;
                    });
                    TouchHook.getInstance().decorView = root;
                    TouchHook.getInstance().contentView      = content;
                    TouchHook hook = TouchHook.getInstance();
                    // Reset on every resume so a view or method from the previous activity is
                    // never kept.
                    hook.targetView = null;
                    hook.targetMethod      = null;
                    if (root instanceof ViewGroup) {
                        View targetView = TouchHook.findTargetView((ViewGroup) root);
                        if (targetView != null) {
                            try {
                                Method m = TouchHook.findTargetMethod(targetView.getClass());
                                if (m != null) {
                                    m.setAccessible(true);
                                    hook.targetView = targetView;
                                    hook.targetMethod = m;
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                }

                try {
                    SpeedEngine engine = SpeedEngine.getInstance();
                    int detected = SpeedEngine.detectHookType(activity);
                    int current = engine.hookType;
                    if (detected != current || AppConfig.INSTANCE.remoteHookType == 0 && (current == 7 || current == 0)) {
                        engine.switchHookType(activity, detected, "onActivityChanged");
                    }
                }
                catch (Throwable t) { AppLog.error("ToolkitInit", "onActivityChanged error", t); }

                // initSdk runs once, on the first resumed activity of this registration.
                if (!initialized) {
                    initialized = true;
                    initSdk(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) currentActivity = null;
                // The ball is dismissed only when its host is the activity being destroyed.
                if (FloatingBall.current != null && FloatingBall.current.hostActivity == activity) {
                    FloatingBall.current.dismiss();
                    FloatingBall.current = null;
                }
            }
        });
        return true;
    }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
