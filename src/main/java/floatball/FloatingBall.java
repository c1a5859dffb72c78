package floatball;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import speedpanel.SpeedPanel;

/**
 * The floating ball over the host activity's decor view. A tap shows the speed panel beside it, a
 * second tap hides it again; the panel keeps its state while hidden.
 */
public final class FloatingBall {

    public static FloatingBall current;
    /** The config's ball options, set just before each show; may be null. */
    public static JSONObject options;

    public Activity hostActivity;

    private final TextView ball;
    private SpeedPanel panel;

    private FloatingBall(Activity activity) {
        hostActivity = activity;
        ball = new TextView(activity);
        ball.setText("加速");
        ball.setTextColor(Color.WHITE);
        ball.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        ball.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(0xFF_1E_88_E5); // blue, apart from the panel's black and green
        ball.setBackground(bg);
        ball.setOnClickListener(v -> togglePanel());
    }

    /** A ball already hosted by this activity stays; any other is replaced. */
    public static void show(Activity activity) {
        if (current != null && current.hostActivity == activity) return;
        if (current != null) current.dismiss();
        current = new FloatingBall(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(activity, 52), dp(activity, 52), Gravity.TOP | Gravity.START);
        lp.setMargins(dp(activity, 12), dp(activity, 48), 0, 0);
        decor(activity).addView(current.ball, lp);
    }

    private void togglePanel() {
        if (panel == null) {
            float maxSpeed = options == null ? 10f : (float) options.optDouble("maxSpeed", 10);
            panel = new SpeedPanel(maxSpeed, hostActivity);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(hostActivity, 260), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
            lp.setMargins(dp(hostActivity, 12), dp(hostActivity, 108), 0, 0);
            decor(hostActivity).addView(panel, lp);
        } else {
            panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public void dismiss() {
        decor(hostActivity).removeView(ball);
        if (panel != null) decor(hostActivity).removeView(panel);
    }

    private static ViewGroup decor(Activity activity) {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    private static int dp(Activity activity, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources().getDisplayMetrics());
    }
}
