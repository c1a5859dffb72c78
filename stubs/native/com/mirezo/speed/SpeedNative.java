/*
 * Stand-in for the toolkit's native speed library. On a device this class fronts a native library
 * that hooks the game process's clocks; it can't be built or run here (no NDK, and it would hook the
 * JVM's own clocks). It only keeps what it was last told.
 */
package com.mirezo.speed;

public final class SpeedNative {

    private static final SpeedNative INSTANCE = new SpeedNative();

    public float speed = 1.0f;
    public boolean enabled = false;

    public static SpeedNative getInstance() { return INSTANCE; }

    public void setSpeed(float speed) { this.speed = speed; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
