package touch;

import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import common.AppLog;

import java.lang.reflect.Method;

/**
 * Hands the touches that reach the decor view to the game view's own touch handler. ToolkitInit
 * sets the views and the target on every resume.
 */
public final class TouchHook {

    private static final TouchHook INSTANCE = new TouchHook();

    public View decorView;
    public View contentView;
    public View targetView;
    public Method targetMethod;

    public static TouchHook getInstance() { return INSTANCE; }

    /**
     * Depth-first, the first SurfaceView or TextureView below root (the view a game draws on), or
     * null.
     */
    public static View findTargetView(ViewGroup root) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof SurfaceView || child instanceof TextureView) return child;
            if (child instanceof ViewGroup) {
                View found = findTargetView((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The onTouchEvent(MotionEvent) declared by cls or a superclass below View, or null. View's own
     * handler does not count.
     */
    public static Method findTargetMethod(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != View.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onTouchEvent", MotionEvent.class);
            } catch (NoSuchMethodException ignored) {}
        }
        return null;
    }

    /** Passes the event to the target's handler; does nothing while no target is set. */
    public void handleTouch(MotionEvent event) {
        View view = targetView;
        Method method = targetMethod;
        if (view == null || method == null) return;
        try {
            method.invoke(view, event);
        } catch (Throwable t) {
            AppLog.error("TouchHook", "handleTouch error", t);
        }
    }
}
