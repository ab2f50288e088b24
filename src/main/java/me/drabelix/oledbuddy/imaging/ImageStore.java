package me.drabelix.oledbuddy.imaging;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Locale;

import io.getstream.photoview.PhotoView;
import me.drabelix.oledbuddy.R;

/**
 * The bitmaps the activities share: the opened picture, its thresholded result, and the "black"
 * variants of both, whose pure-black pixels are transparent so the view's background shows
 * through exactly where the screen will be off.
 */
public final class ImageStore {
    /**
     * Static, so every activity sees the same picture; the thresholded pair is null between
     * setOriginalBitmap and processImage.
     */
    private static Bitmap originalBitmap;
    private static Bitmap blackOriginalBitmap;
    private static Bitmap thresholdedBitmap;
    private static Bitmap blackThresholdedBitmap;
    private static String fileName;
    /**
     * Empty rather than null until processImage runs, so callers can show them at any time.
     */
    private static String percentageText = "";
    private static String percentSuffix = "";
    private static PhotoView photoView;

    private ImageStore() {
    }

    /**
     * Stores a newly opened picture with its name. Its results are cleared until processImage
     * runs.
     */
    public static synchronized void setOriginalBitmap(Bitmap bitmap, String name) {
        originalBitmap = bitmap;
        fileName = name;
        // getPixels returns a fresh array, which blackToTransparent overwrites; the original
        // bitmap keeps its pixels.
        int[] pixels = getPixels(bitmap);
        blackOriginalBitmap = blackToTransparent(pixels, bitmap.getWidth(), bitmap.getHeight());
        thresholdedBitmap = null;
        blackThresholdedBitmap = null;
        percentageText = "";
        percentSuffix = "";
    }

    /**
     * Turns every pixel of the original whose red, green and blue are each at or below their
     * threshold opaque pure black, and counts the share of such pixels.
     */
    public static synchronized void processImage(Activity activity) {
        // Requires setOriginalBitmap to have run first.
        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        int[] pixels = getPixels(originalBitmap);
        int red = ThresholdSettings.getRedThreshold();
        int green = ThresholdSettings.getGreenThreshold();
        int blue = ThresholdSettings.getBlueThreshold();
        int blackCount = 0;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // With thresholds 20, 20, 20, rgb(10, 12, 14) turns black and rgb(200, 200, 200)
            // stays: 1 of 2 pixels, 50%. Alpha is not checked, so a transparent dark pixel becomes
            // opaque black.
            if (Color.red(pixel) <= red && Color.green(pixel) <= green && Color.blue(pixel) <= blue) {
                pixels[i] = Color.BLACK;
                blackCount++;
            }
        }
        // The old pair is kept until the new one exists, and is then recycled unless the view
        // still draws it.
        Bitmap oldThresholded = thresholdedBitmap;
        Bitmap oldBlackThresholded = blackThresholdedBitmap;
        thresholdedBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        blackThresholdedBitmap = blackToTransparent(pixels, width, height);
        recycleUnlessShown(oldThresholded);
        recycleUnlessShown(oldBlackThresholded);

        // Float division: 1 black of 2 pixels gives 50.0 and the suffix "_50%". Locale.ENGLISH
        // keeps the digits ASCII in a file name whatever the device locale.
        float percent = 100f * blackCount / pixels.length;
        percentageText = activity.getString(R.string.percentage_black, percent);
        percentSuffix = String.format(Locale.ENGLISH, "_%d%%", Math.round(percent));
    }

    private static int[] getPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * Makes the pure-black pixels transparent in place: the callers no longer need the array.
     */
    private static Bitmap blackToTransparent(int[] pixels, int width, int height) {
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops alpha, so any pixel with zero red, green and blue counts as black,
            // opaque or not.
            if ((pixels[i] & 0xFFFFFF) == 0) {
                pixels[i] = Color.TRANSPARENT;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static void recycleUnlessShown(Bitmap bitmap) {
        Drawable shown = photoView == null ? null : photoView.getDrawable();
        // Never recycles the original, which stays in use, or the bitmap the PhotoView is drawing,
        // since drawing a recycled bitmap throws.
        if (bitmap != null && bitmap != originalBitmap
                && !(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == bitmap)) {
            bitmap.recycle();
        }
    }

    /**
     * Lets recycleUnlessShown spare the bitmap on screen; while this is null, only the original is
     * spared.
     */
    public static void setPhotoView(PhotoView view) {
        photoView = view;
    }

    public static Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    public static Bitmap getBlackOriginalBitmap() {
        return blackOriginalBitmap;
    }

    public static Bitmap getThresholdedBitmap() {
        return thresholdedBitmap;
    }

    public static Bitmap getBlackThresholdedBitmap() {
        return blackThresholdedBitmap;
    }

    /**
     * The opened picture's name without its extension, the base of the saved PNG's name.
     */
    public static String getBaseFileName() {
        // dot > 0 keeps a name like ".hidden" whole; "holiday.jpg" gives "holiday".
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String getPercentageText() {
        return percentageText;
    }

    public static String getPercentSuffix() {
        return percentSuffix;
    }
}
