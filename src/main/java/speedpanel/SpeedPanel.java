package speedpanel;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import common.AppConfig;
import common.AppLog;
import com.mirezo.core.ToolkitInit;
import com.mirezo.speed.SpeedNative;

/**
 * Floating control panel for the speed setting. The seek bar works in half steps, so progress =
 * speed × 2. Engine calls only happen while accelerating is true.
 */
public final class SpeedPanel extends LinearLayout {

    public float   speed       = 1.0f;
    public float   maxSpeed    = 10f;
    public boolean accelerating = false;

    public TextView speedLabel;
    public SeekBar  seekBar;
    public Button   toggleButton;
    public TextView statusText;

    public SpeedPanel(float maxSpeed, Activity activity) {
        super(activity);
        this.maxSpeed = maxSpeed;
        setOrientation(VERTICAL);
        setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));
        GradientDrawable bg = new GradientDrawable();
        // Black with alpha 0xD9 (about 85% opaque). The panel stays slightly see-through over the
        // host screen.
        bg.setColor(0xD9_00_00_00);
        bg.setCornerRadius(dpToPx(12));
        setBackground(bg);
        buildUi(activity);
    }

    public final void buildUi(Activity activity) {
        speedLabel = new TextView(activity);
        speedLabel.setText("速度: 1.0x");
        speedLabel.setTextColor(Color.WHITE);
        speedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        speedLabel.setGravity(Gravity.CENTER);
        addView(speedLabel, new LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(28)));

        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        Button minusBtn = new Button(activity);
        minusBtn.setText("−");
        minusBtn.setTextColor(Color.WHITE);
        minusBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        minusBtn.setPadding(0, 0, 0, 0);
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setShape(GradientDrawable.OVAL);
        btnBg.setColor(0x80_80_80_80);
        minusBtn.setBackground(btnBg);
        minusBtn.setOnClickListener(this::decreaseSpeed);
        row.addView(minusBtn, new LayoutParams(dpToPx(36), dpToPx(36)));

        seekBar = new SeekBar(activity);
        // One step is 0.5x, so maxSpeed 10 gives max 20. The fractional part of maxSpeed × 2 is
        // truncated.
        seekBar.setMax((int) (maxSpeed * 2));  
        // Progress 2 matches the initial speed of 1.0x. The listener is attached below, so this
        // first value does not reach it.
        seekBar.setProgress(2);                 
        LayoutParams sp = new LayoutParams(0, dpToPx(28), 1f);
        sp.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        seekBar.setOnSeekBarChangeListener(new SpeedSeekBarListener(this));
        row.addView(seekBar, sp);

        Button plusBtn = new Button(activity);
        plusBtn.setText("＋");
        plusBtn.setTextColor(Color.WHITE);
        plusBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        plusBtn.setPadding(0, 0, 0, 0);
        GradientDrawable btnBg2 = new GradientDrawable();
        btnBg2.setShape(GradientDrawable.OVAL);
        btnBg2.setColor(0x80_80_80_80);
        plusBtn.setBackground(btnBg2);
        plusBtn.setOnClickListener(this::increaseSpeed);
        row.addView(plusBtn, new LayoutParams(dpToPx(36), dpToPx(36)));

        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        rowParams.topMargin = dpToPx(4);
        addView(row, rowParams);

        toggleButton = new Button(activity);
        toggleButton.setText("▶ 开始加速");
        toggleButton.setTextColor(Color.WHITE);
        toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        styleButton(toggleButton, 0xFF_33_CC_66); // green initially
        toggleButton.setOnClickListener(this::toggleAcceleration);
        LayoutParams btnParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(38));
        btnParams.topMargin = dpToPx(6);
        addView(toggleButton, btnParams);

        statusText = new TextView(activity);
        statusText.setText("未加速");
        statusText.setTextColor(0x99_FF_FF_FF);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        statusText.setGravity(Gravity.CENTER);
        LayoutParams stParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(20));
        stParams.topMargin = dpToPx(2);
        addView(statusText, stParams);

        TextView warn = new TextView(activity);
        warn.setText("⚠ 本加速建议对单机游戏使用\n其他游戏会有违反游戏规则的风险，请玩家自行承担结果");
        warn.setTextColor(0xFF_FF_AA_33);
        warn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        warn.setGravity(Gravity.CENTER);
        warn.setLineSpacing(dpToPx(3), 1f);
        warn.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        warn.setVisibility(VISIBLE);

        GradientDrawable warnBg = new GradientDrawable();
        warnBg.setColor(0x40_FF_99_00);
        warnBg.setCornerRadius(dpToPx(8));
        warnBg.setStroke(dpToPx(2), 0x99_FF_AA_33);
        warn.setBackground(warnBg);

        LayoutParams warnP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        warnP.topMargin = dpToPx(10);

        warnP.bottomMargin = dpToPx(4);

        addView(warn, warnP);
    }

    /**
     * Starting reads the current speed into the engine. Stopping always applies 1.0 with the
     * enabled flag false. The button text, colour and status line follow the new state.
     */
    private void toggleAcceleration(View v) {
        accelerating = !accelerating;
        AppLog.info("SpeedPanel", "toggleAcceleration accelerating=" + accelerating + ", speed=" + speed);
        if (accelerating) {
            SpeedEngine engine = SpeedEngine.getInstance();
            float target = speed;
            AppLog.info("SpeedEngine", "startSpeed speed=" + target + ", hookType=" + engine.hookType);
            // re-detect the hook type for the top activity before starting
            try {
                Activity topActivity = ToolkitInit.getTopActivity();
                if (topActivity == null) {
                    AppLog.warn("SpeedEngine", "refreshHookByTopActivityIfNeeded top activity null");
                } else {
                    int detected = SpeedEngine.detectHookType(topActivity);
                    int current = engine.hookType;
                    // A switch also happens when the values are equal, if remoteHookType is 0 and
                    // current is 7 or 0. This is the same test used on activity resume.
                    if (detected != current || AppConfig.INSTANCE.remoteHookType == 0 && (current == 7 || current == 0)) {
                        engine.switchHookType(topActivity, detected, "refreshHookByTopActivityIfNeeded");
                    }
                }
            } catch (Throwable t) {
                AppLog.error("SpeedEngine", "refreshHookByTopActivityIfNeeded failed", t);
            }
            // Speed and running are set before any hook is applied, whichever branch follows.
            engine.speed = target;
            engine.running = true;
            // Type 8 goes only through SpeedHookHolder. Every other type goes through SpeedNative.
            // Types 5, 6 and 7 also use the extra hook.
            if (engine.hookType == 8) {
                SpeedHookHolder.hook.apply(target, true);
            } else {
                SpeedNative.getInstance().setSpeed(target);
                SpeedNative.getInstance().setEnabled(true);
                int current = engine.hookType;
                if (current == 5 || current == 6 || current == 7) {
                    // The extra hook is created lazily on first use and then reused for both start
                    // and stop.
                    if (engine.extraHook == null) {
                        engine.extraHook = new ExtraSpeedHook();
                    }
                    engine.extraHook.apply(target, true);
                }
            }
            toggleButton.setText("■ 停止加速");
            styleButton(toggleButton, 0xFF_E6_4D_4D); // red
            // This uses the field speed, which equals target because nothing changes it in
            // between.
            statusText.setText("加速中 " + formatSpeed(speed));
        } else {
            SpeedEngine engine = SpeedEngine.getInstance();
            AppLog.info("SpeedEngine", "stopSpeed hookType=" + engine.hookType);
            engine.running = false;
            if (engine.hookType == 8) {
                SpeedHookHolder.hook.apply(1.0f, false);
            } else {
                SpeedNative.getInstance().setEnabled(false);
                int current = engine.hookType;
                if (current == 5 || current == 6 || current == 7) {
                    if (engine.extraHook == null) {
                        engine.extraHook = new ExtraSpeedHook();
                    }
                    engine.extraHook.apply(1.0f, false);
                }
            }
            toggleButton.setText("▶ 开始加速");
            styleButton(toggleButton, 0xFF_33_CC_66); // green
            statusText.setText("未加速");
        }
    }

    private void decreaseSpeed(View v) {
        // Steps down by 0.5 and clamps to [0.5, maxSpeed]. For example, 1.0 becomes 0.5, and 0.5
        // stays 0.5.
        float s = Math.max(0.5f, Math.min(speed - 0.5f, maxSpeed));
        speed = s;
        seekBar.setProgress((int) (s * 2));
        speedLabel.setText("速度: " + formatSpeed(s));
        // While idle, only the panel changes. The new value reaches the engine on the next start.
        if (accelerating) SpeedEngine.getInstance().setSpeed(s);
    }

    private void increaseSpeed(View v) {
        // Steps up by 0.5 and clamps to [0.5, maxSpeed]. For example, with maxSpeed 10, 10.0 stays
        // 10.0.
        float s = Math.max(0.5f, Math.min(speed + 0.5f, maxSpeed));
        speed = s;
        seekBar.setProgress((int) (s * 2));
        speedLabel.setText("速度: " + formatSpeed(s));
        if (accelerating) SpeedEngine.getInstance().setSpeed(s);
    }


    /**
     * Truncates toward zero. For example, 12dp at density 2.625 is 31.5, which becomes 31px.
     */
    public final int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Whole values print as "2.0x", and others as "1.5x". String.format uses the default locale
     * for the decimal separator.
     */
    public static String formatSpeed(float v) {
        return v == (int) v ? (int) v + ".0x" : String.format("%.1fx", v);
    }

    /**
     * Each call builds a new drawable, so buttons never share a background instance.
     */
    public final void styleButton(Button btn, int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dpToPx(8));
        btn.setBackground(bg);
    }
}
