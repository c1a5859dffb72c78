package com.mirezo.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import common.AppConfig;
import common.AppLog;
import floatball.FloatingBall;
import sdkserver.SdkServer;
import speedpanel.SpeedEngine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Robolectric plays the host app: it creates the provider from the project's manifest by its
 * authority and resumes plain activities, with the SDK server stand-in on the manifest's port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ToolkitHost {

    public static Path configDir;
    private static HttpServer server;

    /** A game's view: a SurfaceView with its own touch handler. */
    public static class GameView extends SurfaceView {
        public MotionEvent touched;
        public GameView(Context context) { super(context); }
        @Override public boolean onTouchEvent(MotionEvent event) { touched = event; return true; }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        configDir = Files.createTempDirectory("sdk-configs");
        server = SdkServer.start(18555, configDir);
    }

    @AfterClass
    public static void stopServer() { server.stop(0); }

    @Before
    public void resetProcess() {
        AppLog.enabled = true;
        AppConfig cfg = AppConfig.INSTANCE;
        cfg.verified = false;
        cfg.showBall = true;
        cfg.ballOptions = null;
        cfg.remoteHookType = 0;
        SpeedEngine.getInstance().hookType = 0;
        ToolkitInit.currentActivity = null;
        FloatingBall.current = null;
    }

    /** The app's config on the stand-in server; null removes it. */
    public static void serveConfig(String json) throws Exception {
        Path file = configDir.resolve(RuntimeEnvironment.getApplication().getPackageName() + ".json");
        if (json == null) Files.deleteIfExists(file); else Files.writeString(file, json);
    }

    /** Resumes a plain Activity showing a GameView or a TextView, and waits for a pending SDK fetch. */
    public static ActivityController<Activity> host(boolean game) throws InterruptedException {
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.mirezo.core.toolkitinit").close();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        activity.setContentView(game ? new GameView(activity) : new TextView(activity));
        controller.start().resume();
        awaitFetch();
        return controller;
    }

    public static void awaitFetch() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("SdkCore-init")) t.join();
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
