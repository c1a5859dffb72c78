package speedpanel;

import android.widget.SeekBar;

/**
 * Sets the panel's speed from the seek bar, at progress / 2 and at least 0.5x. It reacts to every
 * change, programmatic ones too.
 */
public final class SpeedSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private final SpeedPanel panel;

    public SpeedSeekBarListener(SpeedPanel panel) { this.panel = panel; }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        float s = Math.max(0.5f, progress / 2f);
        panel.speed = s;
        panel.speedLabel.setText("速度: " + SpeedPanel.formatSpeed(s));
        if (panel.accelerating) SpeedEngine.getInstance().setSpeed(s);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
