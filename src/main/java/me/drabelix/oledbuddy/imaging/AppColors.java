package me.drabelix.oledbuddy.imaging;

import android.graphics.Color;

/**
 * The colour channels that have a threshold, and the colours the black view pulses between.
 */
public final class AppColors {
    public enum Channel { R, G, B }

    /**
     * ValueAnimator.ofArgb runs from the start colour to the end colour.
     */
    public static final int PULSE_START = Color.BLACK;
    public static final int PULSE_END = Color.MAGENTA;

    private AppColors() {
    }
}
