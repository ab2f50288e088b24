package me.drabelix.oledbuddy.imaging;

import android.content.SharedPreferences;

/**
 * The red, green and blue thresholds, 0 to 255, shared by the activities and the listeners. A
 * pixel whose three channels are each at or below their threshold is turned pure black.
 */
public final class ThresholdSettings {
    /**
     * volatile, so a write is seen by a read on another thread. The three values are separate
     * fields and are not updated as one.
     */
    private static volatile int redThreshold;
    private static volatile int greenThreshold;
    private static volatile int blueThreshold;

    private ThresholdSettings() {
    }

    public static int getRedThreshold() {
        return redThreshold;
    }

    public static int getGreenThreshold() {
        return greenThreshold;
    }

    public static int getBlueThreshold() {
        return blueThreshold;
    }

    /**
     * No range check here; callers pass bar progress, pixel channels or a dialog value already
     * checked against the bar's max.
     */
    public static void setThreshold(AppColors.Channel channel, int value) {
        switch (channel) {
            case R:
                redThreshold = value;
                break;
            case G:
                greenThreshold = value;
                break;
            case B:
                blueThreshold = value;
                break;
        }
    }

    /**
     * Reads back the values that PreviewActivity.onPause remembered, 0 for a channel with none.
     */
    public static void loadRemembered(SharedPreferences prefs) {
        // Keys must match the ones PreviewActivity writes. With 0, only pixels whose three
        // channels are already 0 count as black.
        redThreshold = prefs.getInt("RememberedThreshValueRED", 0);
        greenThreshold = prefs.getInt("RememberedThreshValueGREEN", 0);
        blueThreshold = prefs.getInt("RememberedThreshValueBLUE", 0);
    }
}
