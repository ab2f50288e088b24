package me.drabelix.oledbuddy.listeners;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.SeekBar;

import io.getstream.photoview.OnPhotoTapListener;
import me.drabelix.oledbuddy.PreviewActivity;
import me.drabelix.oledbuddy.imaging.AppColors;
import me.drabelix.oledbuddy.imaging.ImageStore;
import me.drabelix.oledbuddy.imaging.ThresholdSettings;

/**
 * A tap on the picture makes the tapped pixel's red, green and blue the thresholds.
 */
public class TapThresholdListener implements OnPhotoTapListener {
    private final PreviewActivity activity;
    private final SeekBar redSeekBar;
    private final SeekBar greenSeekBar;
    private final SeekBar blueSeekBar;

    public TapThresholdListener(PreviewActivity activity, SeekBar redSeekBar, SeekBar greenSeekBar, SeekBar blueSeekBar) {
        this.activity = activity;
        this.redSeekBar = redSeekBar;
        this.greenSeekBar = greenSeekBar;
        this.blueSeekBar = blueSeekBar;
    }

    /**
     * x and y are fractions of the picture's width and height.
     */
    @Override
    public void onPhotoTap(ImageView view, float x, float y) {
        Bitmap original = ImageStore.getOriginalBitmap();
        // The clamp covers a tap on the far edge: x = 1.0 on a width of 2 gives 2, which becomes
        // 1. For example, x = 0.25 gives pixel 0.
        int pixelX = Math.min((int) (x * original.getWidth()), original.getWidth() - 1);
        int pixelY = Math.min((int) (y * original.getHeight()), original.getHeight() - 1);
        // Read from the original, so the thresholds come from the picture's real colour rather
        // than an already blackened one.
        int color = original.getPixel(pixelX, pixelY);
        // All three thresholds are set before the bars move, so every apply that the moves start
        // sees the same three values.
        ThresholdSettings.setThreshold(AppColors.Channel.R, Color.red(color));
        ThresholdSettings.setThreshold(AppColors.Channel.G, Color.green(color));
        ThresholdSettings.setThreshold(AppColors.Channel.B, Color.blue(color));
        // The bars change on the UI thread. A change made by code makes ChannelSeekBarListener
        // apply the thresholds at once.
        activity.runOnUiThread(() -> {
            redSeekBar.setProgress(Color.red(color));
            greenSeekBar.setProgress(Color.green(color));
            blueSeekBar.setProgress(Color.blue(color));
        });
    }
}
