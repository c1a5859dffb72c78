package speedpanel;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import common.AppConfig;
import common.AppLog;
import com.mirezo.speed.SpeedNative;
import touch.TouchHook;

/**
 * The process-wide speed state and the hook type that applies it. Type 8 is the Java-level hook
 * alone; every other type goes through SpeedNative, and 5, 6 and 7 also through the extra hook.
 */
public final class SpeedEngine {

    private static final SpeedEngine INSTANCE = new SpeedEngine();

    /** 0 until the first switch. */
    public int hookType = 0;
    public float speed = 1.0f;
    public boolean running = false;
    /** Created lazily by whoever applies it first. */
    public ExtraSpeedHook extraHook;

    public static SpeedEngine getInstance() { return INSTANCE; }

    /**
     * The remote type when the config sets one; else 7 when the activity draws on a SurfaceView or
     * TextureView, and 8 for a screen of plain views.
     */
    public static int detectHookType(Activity activity) {
        int remote = AppConfig.INSTANCE.remoteHookType;
        if (remote != 0) return remote;
        View decor = activity.getWindow().getDecorView();
        return decor instanceof ViewGroup && TouchHook.findTargetView((ViewGroup) decor) != null ? 7 : 8;
    }

    /** While running, the speed moves from the old type's path to the new one's. */
    public void switchHookType(Activity activity, int type, String reason) {
        AppLog.info("SpeedEngine", "switchHookType reason=" + reason + ", " + hookType + " -> " + type);
        if (running) {
            apply(hookType, 1.0f, false);
            apply(type, speed, true);
        }
        hookType = type;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (running) apply(hookType, speed, true);
    }

    /** Puts the engine in its idle state for the new process. */
    public void init(Activity activity) {
        speed = 1.0f;
        running = false;
        SpeedNative.getInstance().setSpeed(1.0f);
        SpeedNative.getInstance().setEnabled(false);
        AppLog.info("SpeedEngine", "init activity=" + activity.getClass().getName());
    }

    private void apply(int type, float target, boolean enabled) {
        if (type == 8) {
            SpeedHookHolder.hook.apply(target, enabled);
        } else {
            if (enabled) SpeedNative.getInstance().setSpeed(target);
            SpeedNative.getInstance().setEnabled(enabled);
            if (type == 5 || type == 6 || type == 7) {
                if (extraHook == null) {
                    extraHook = new ExtraSpeedHook();
                }
                extraHook.apply(target, enabled);
            }
        }
    }
}
