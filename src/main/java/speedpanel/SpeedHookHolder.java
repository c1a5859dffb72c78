package speedpanel;

/** Holds the process-wide Java-level hook that type 8 uses alone. */
public final class SpeedHookHolder {

    public static final ExtraSpeedHook hook = new ExtraSpeedHook();
}
