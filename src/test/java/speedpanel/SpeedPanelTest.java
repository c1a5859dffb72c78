package speedpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

import com.mirezo.core.ToolkitHost;
import com.mirezo.speed.SpeedNative;
import floatball.FloatingBall;

import org.junit.Test;

public class SpeedPanelTest extends ToolkitHost {

    /** Resumes the host, waits for the ball and taps it open. */
    private static SpeedPanel openPanel(boolean game) throws Exception {
        host(game);
        idleFor(3000);
        ViewGroup decor = (ViewGroup) FloatingBall.current.hostActivity.getWindow().getDecorView();
        // After 3000 ms the ball is the decor's last child, and the tap adds the panel after it.
        decor.getChildAt(decor.getChildCount() - 1).performClick();
        return (SpeedPanel) decor.getChildAt(decor.getChildCount() - 1);
    }

    @Test
    public void typeEightStartAndStopScaleTheAnimators() throws Exception {
        SpeedPanel panel = openPanel(false);
        // Progress 4 gives 2x, so once started, type 8 sets a duration scale of 1 / 2 = 0.5.
        panel.seekBar.setProgress(4);
        panel.toggleButton.performClick();
        assertEquals(8, SpeedEngine.getInstance().hookType);
        assertEquals(0.5f, ValueAnimator.getDurationScale(), 0);
        assertEquals("■ 停止加速", panel.toggleButton.getText().toString());
        panel.toggleButton.performClick();
        assertEquals(1f, ValueAnimator.getDurationScale(), 0);
        assertEquals("▶ 开始加速", panel.toggleButton.getText().toString());
    }

    @Test
    public void typeSevenGoesThroughTheNativeLibraryAndTheExtraHook() throws Exception {
        SpeedPanel panel = openPanel(true);
        panel.toggleButton.performClick();
        // While accelerating, the listener forwards progress 5 as 2.5x: native speed 2.5, and
        // since type 7 also uses the extra hook, a scale of 1 / 2.5 = 0.4.
        panel.seekBar.setProgress(5);
        SpeedNative speedNative = SpeedNative.getInstance();
        assertTrue(speedNative.enabled);
        assertEquals(2.5f, speedNative.speed, 0);
        assertEquals(0.4f, ValueAnimator.getDurationScale(), 1e-6);
        panel.toggleButton.performClick();
        assertFalse(speedNative.enabled);
        assertEquals(1f, ValueAnimator.getDurationScale(), 0);
    }

    @Test
    public void buttonsStepByHalvesWithinHalfAndTheMax() throws Exception {
        SpeedPanel panel = openPanel(false);
        ViewGroup row = (ViewGroup) panel.getChildAt(1);
        row.getChildAt(0).performClick();
        // Two steps down from the starting speed stop at the 0.5 floor.
        row.getChildAt(0).performClick();
        assertEquals(0.5f, panel.speed, 0);
        assertEquals("速度: 0.5x", panel.speedLabel.getText().toString());
        // With no ball options, the maximum is 10x, so progress 20 is 10x and a step up stays at
        // 10.
        panel.seekBar.setProgress(20);
        row.getChildAt(2).performClick();
        assertEquals(10f, panel.speed, 0);
        // The engine keeps 1x because the panel was never started.
        assertEquals(1f, SpeedEngine.getInstance().speed, 0);
    }

    @Test
    public void aNewScreenMovesTheRunningSpeedToItsHookType() throws Exception {
        SpeedPanel panel = openPanel(true);
        panel.seekBar.setProgress(4);
        panel.toggleButton.performClick();
        assertEquals(2f, SpeedNative.getInstance().speed, 0);
        // The plain screen switches the running speed from type 7 to 8. The native path is
        // disabled, and 2x moves to the Java-level hook, giving a duration scale of 0.5.
        host(false);
        assertEquals(8, SpeedEngine.getInstance().hookType);
        assertFalse(SpeedNative.getInstance().enabled);
        assertEquals(0.5f, ValueAnimator.getDurationScale(), 0);
        assertTrue(panel.accelerating);
    }
}
