/*
 * Uses the Robolectric host to check the behaviour seen from outside: tracking of the top
 * activity, forwarding of decor touches to the game view, choice of the speed hook type, and
 * filling and refreshing of the config. It also covers the timing of the floating ball and its
 * removal.
 */
package com.mirezo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import common.AppConfig;
import floatball.FloatingBall;
import speedpanel.SpeedEngine;
import speedpanel.SpeedPanel;
import touch.TouchHook;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ToolkitInitTest extends ToolkitHost {

    @Test
    public void topActivityIsTrackedUntilDestroyed() throws Exception {
        ActivityController<Activity> host = host(false);
        assertSame(host.get(), ToolkitInit.getTopActivity());
        // Destroying the only tracked activity must clear the top activity.
        host.pause().stop().destroy();
        assertNull(ToolkitInit.getTopActivity());
    }

    @Test
    public void decorTouchesReachTheGameViewsHandler() throws Exception {
        Activity game = host(true).get();
        TouchHook hook = TouchHook.getInstance();
        // The cast holds because the GameView is the one SurfaceView under this decor.
        GameView view = (GameView) hook.targetView;
        // The GameView's own override is found, not View's handler.
        assertEquals(GameView.class.getDeclaredMethod("onTouchEvent", MotionEvent.class), hook.targetMethod);
        View decor = game.getWindow().getDecorView();
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The decor listener reports the touch as unconsumed even though it handed the event to
        // the game view.
        assertFalse(shadowOf(decor).getOnTouchListener().onTouch(decor, event));
        assertSame(event, view.touched);

        host(false);
        // After resuming a screen without a SurfaceView, both fields are cleared, so handleTouch
        // does nothing there.
        assertNull(hook.targetView);
        assertNull(hook.targetMethod);
    }

    @Test
    public void hookTypeFollowsTheScreenUnlessTheConfigSetsOne() throws Exception {
        Activity plain = host(false).get();
        assertEquals(8, SpeedEngine.getInstance().hookType);
        Activity game = host(true).get();
        assertEquals(7, SpeedEngine.getInstance().hookType);
        // A nonzero remote type wins over detection on both screens.
        AppConfig.INSTANCE.remoteHookType = 5;
        assertEquals(5, SpeedEngine.detectHookType(plain));
        assertEquals(5, SpeedEngine.detectHookType(game));
    }

    @Test
    public void initFillsTheConfigReconcilesAndRefreshes() throws Exception {
        serveConfig("{\"showBall\":true,\"remoteHookType\":8,\"ballOptions\":{\"maxSpeed\":4}}");
        host(true);
        // Runs the main-looper tasks that are already due.
        idleFor(0);
        AppConfig cfg = AppConfig.INSTANCE;
        assertFalse(cfg.verified);
        assertEquals(4, cfg.ballOptions.getInt("maxSpeed"));
        // The config's type 8 is used even though the GameView alone would give 7.
        assertEquals(8, SpeedEngine.getInstance().hookType);
        idleFor(3000);
        assertNotNull(FloatingBall.current);

        serveConfig("{\"showBall\":false}");
        // Fires the refresh posted by afterInit. awaitFetch then joins the new fetch thread.
        idleFor(SdkCore.REFRESH_INTERVAL_MS);
        awaitFetch();
        idleFor(3000);
        assertFalse(cfg.isShowBall());
        // After a refresh with showBall false, no ball is left.
        assertNull(FloatingBall.current);
    }

    @Test
    public void initWithoutAConfigKeepsTheDefaultsAndStillShowsTheBall() throws Exception {
        // With no file the server answers 404, so the fetch fails and every default stays.
        serveConfig(null);
        host(false);
        idleFor(0);
        AppConfig cfg = AppConfig.INSTANCE;
        assertTrue(cfg.isShowBall());
        assertNull(cfg.ballOptions);
        assertEquals(0, cfg.remoteHookType);
        idleFor(3000);
        assertNotNull(FloatingBall.current);
    }

    @Test
    public void ballShowsAfterInitOpensThePanelAndLeavesWithItsHost() throws Exception {
        serveConfig("{\"ballOptions\":{\"maxSpeed\":4}}");
        ActivityController<Activity> host = host(false);
        // At 2900 ms no ball is shown yet; at 3000 ms it is.
        idleFor(2900);
        assertNull(FloatingBall.current);
        idleFor(100);
        assertSame(host.get(), FloatingBall.current.hostActivity);

        ViewGroup decor = (ViewGroup) host.get().getWindow().getDecorView();
        View ball = decor.getChildAt(decor.getChildCount() - 1);
        ball.performClick();
        SpeedPanel panel = (SpeedPanel) decor.getChildAt(decor.getChildCount() - 1);
        // A maxSpeed of 4 gives a seek bar maximum of 8, since the speed is progress / 2.
        assertEquals(8, panel.seekBar.getMax());
        assertEquals(View.VISIBLE, panel.getVisibility());
        ball.performClick();
        assertEquals(View.GONE, panel.getVisibility());

        host.pause().stop().destroy();
        assertNull(FloatingBall.current);
        assertNull(ball.getParent());
        assertNull(panel.getParent());
    }

    @Test
    public void ballIsRetriedOnceWhenNoActivityIsThere() throws Exception {
        // The host is gone before its ball would appear, so the next resumed activity gets the
        // ball instead.
        host(false).pause().stop().destroy();
        idleFor(3000);
        assertNull(FloatingBall.current);
        Activity next = host(false).get();
        idleFor(2000);
        assertSame(next, FloatingBall.current.hostActivity);
    }
}
