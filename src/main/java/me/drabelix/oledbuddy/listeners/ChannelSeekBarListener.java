package me.drabelix.oledbuddy.listeners;

import android.widget.SeekBar;
import android.widget.TextView;

import me.drabelix.oledbuddy.PreviewActivity;
import me.drabelix.oledbuddy.imaging.AppColors;
import me.drabelix.oledbuddy.imaging.ThresholdSettings;

/**
 * Keeps one channel's label and threshold in step with its seek bar. A change made by code is
 * applied at once; a drag is applied when the finger lifts.
 */
public class ChannelSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final PreviewActivity activity;
    private final TextView label;
    private final AppColors.Channel channel;

    public ChannelSeekBarListener(PreviewActivity activity, TextView label, AppColors.Channel channel) {
        this.activity = activity;
        this.label = label;
        this.channel = channel;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The label and threshold follow every move, drags included, so the value is current when
        // the finger lifts.
        activity.showValue(label, progress);
        ThresholdSettings.setThreshold(channel, progress);
        // A change made by code (buttons, dialog, picture tap) has no lift event to wait for, so
        // it is applied here.
        if (!fromUser) {
            activity.applyThresholds();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Applying only on lift avoids reprocessing the whole picture on every drag step.
        activity.applyThresholds();
    }
}
