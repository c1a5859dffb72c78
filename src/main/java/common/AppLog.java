package common;

import android.util.Log;

/**
 * The toolkit's log. Nothing is logged unless enabled is set; every line carries the "[Toolkit] "
 * prefix.
 */
public final class AppLog {

    public static boolean enabled = false;

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, "[Toolkit] " + msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w(tag, "[Toolkit] " + msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (enabled) Log.e(tag, "[Toolkit] " + msg, t);
    }
}
