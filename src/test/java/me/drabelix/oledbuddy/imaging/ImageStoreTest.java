/*
 * Checks thresholding on an 8x1 bitmap with thresholds 10, 20 and 30. A pixel turns black only
 * when each colour channel is at or below its threshold, and alpha is ignored, so the
 * half-transparent black becomes opaque black. The same run checks both black-derived bitmaps, the
 * percentage text and suffix, and the base file name.
 */
package me.drabelix.oledbuddy.imaging;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import me.drabelix.oledbuddy.HomeActivity;

@RunWith(RobolectricTestRunner.class)
public class ImageStoreTest {
    @Test
    public void onlyPixelsAtOrBelowAllThreeThresholdsTurnBlack() {
        int[] pixels = {
                Color.rgb(10, 20, 30), // at the thresholds
                Color.rgb(9, 19, 29), // below
                Color.rgb(11, 20, 30), // red above
                Color.rgb(10, 21, 30), // green above
                Color.rgb(10, 20, 31), // blue above
                Color.argb(128, 0, 0, 0), // black, half transparent
                Color.rgb(200, 100, 50),
                Color.rgb(0, 0, 0)};
        ImageStore.setOriginalBitmap(Bitmap.createBitmap(pixels, 8, 1, Bitmap.Config.ARGB_8888), "my.photo.jpg");
        ThresholdSettings.setThreshold(AppColors.Channel.R, 10);
        ThresholdSettings.setThreshold(AppColors.Channel.G, 20);
        ThresholdSettings.setThreshold(AppColors.Channel.B, 30);
        ImageStore.processImage(Robolectric.setupActivity(HomeActivity.class));

        int[] expected = {Color.BLACK, Color.BLACK, pixels[2], pixels[3], pixels[4], Color.BLACK, pixels[6], Color.BLACK};
        for (int x = 0; x < 8; x++) {
            assertEquals("pixel " + x, expected[x], ImageStore.getThresholdedBitmap().getPixel(x, 0));
            // In the black-thresholded bitmap every pixel that turned black is transparent
            // instead.
            int black = expected[x] == Color.BLACK ? Color.TRANSPARENT : expected[x];
            assertEquals("black pixel " + x, black, ImageStore.getBlackThresholdedBitmap().getPixel(x, 0));
            // In the black original only pixels 5 and 7, whose colour channels are all zero,
            // become transparent; pixels 0 and 1 keep their colour.
            int blackOriginal = x >= 5 && x != 6 ? Color.TRANSPARENT : pixels[x];
            assertEquals("black original pixel " + x, blackOriginal, ImageStore.getBlackOriginalBitmap().getPixel(x, 0));
        }
        // Four of the eight pixels turn black, which gives 50.0% and the "_50%" suffix.
        assertEquals("Black: 50.0%", ImageStore.getPercentageText());
        assertEquals("_50%", ImageStore.getPercentSuffix());
        // Only the last extension is removed, so "my.photo.jpg" gives "my.photo".
        assertEquals("my.photo", ImageStore.getBaseFileName());
    }
}
