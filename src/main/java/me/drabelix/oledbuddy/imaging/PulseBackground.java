package me.drabelix.oledbuddy.imaging;

import android.animation.ValueAnimator;
import android.graphics.Color;

import io.getstream.photoview.PhotoView;

/**
 * Shows where the screen will be off: while blacks are shown, the view's background pulses
 * behind the black bitmaps, whose pure-black pixels are transparent.
 */
public class PulseBackground {
    private final PhotoView view;
    private final boolean useBlackTheme;
    /**
     * Not null exactly while the blacks are shown; isBlackEnabled relies on this.
     */
    private ValueAnimator pulse;

    public PulseBackground(PhotoView view, boolean useBlackTheme) {
        this.view = view;
        this.useBlackTheme = useBlackTheme;
    }

    public void toggleBlacks() {
        if (pulse == null) {
            pulse = ValueAnimator.ofArgb(AppColors.PULSE_START, AppColors.PULSE_END);
            // 700 ms per leg; REVERSE goes black to magenta and back, repeating until cancelled.
            pulse.setDuration(700);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.addUpdateListener(animator -> view.setBackgroundColor((int) animator.getAnimatedValue()));
            pulse.start();
        }
        else {
            pulse.cancel();
            pulse = null;
            // cancel leaves the last pulse colour behind, so the theme's background is set back
            // explicitly.
            view.setBackgroundColor(useBlackTheme ? Color.BLACK : Color.TRANSPARENT);
        }
    }

    public boolean isBlackEnabled() {
        return pulse != null;
    }
}
