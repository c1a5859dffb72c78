package speedpanel;

import android.animation.ValueAnimator;

import common.AppLog;

import java.lang.reflect.Method;

/**
 * The Java-level speed hook: scales Android's animator durations by 1 / speed while enabled, and
 * back to 1 when not.
 */
public final class ExtraSpeedHook {

    public void apply(float speed, boolean enabled) {
        try {
            Method setDurationScale = ValueAnimator.class.getDeclaredMethod("setDurationScale", float.class);
            setDurationScale.setAccessible(true);
            setDurationScale.invoke(null, enabled ? 1f / speed : 1f);
        } catch (Throwable t) {
            AppLog.error("ExtraSpeedHook", "apply error", t);
        }
    }
}
