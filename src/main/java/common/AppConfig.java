package common;

import org.json.JSONObject;

/**
 * The process-wide remote config, filled by SdkCore from the SDK server's answer. Until then it
 * holds its defaults: not verified, ball shown, no ball options, no remote hook type.
 */
public final class AppConfig {

    public static final AppConfig INSTANCE = new AppConfig();

    public boolean verified = false;
    public boolean showBall = true;
    /** The ball options from the config; null when it has none. */
    public JSONObject ballOptions;
    /** 0 when the config sets no hook type. */
    public int remoteHookType = 0;

    public boolean isShowBall() { return showBall; }
}
