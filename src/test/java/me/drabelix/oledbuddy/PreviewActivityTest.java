/*
 * Robolectric tests for PreviewActivity, each reached through HomeActivityTest.openPreview on the
 * 2x1 test picture. Because the preferences start empty, every threshold begins at 0. The tests
 * cover the seek bars, the - and + buttons, the label dialogs, taps on the picture, the blacks
 * toggle and the before/after swap. Results that appear later are waited for with await or by
 * moving the looper clock with idleFor. Checks compare what the PhotoView shows with the bitmaps
 * ImageStore holds.
 */
package me.drabelix.oledbuddy;

import static me.drabelix.oledbuddy.HomeActivityTest.await;
import static me.drabelix.oledbuddy.HomeActivityTest.openPreview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import io.getstream.photoview.PhotoView;
import me.drabelix.oledbuddy.imaging.ImageStore;
import me.drabelix.oledbuddy.imaging.ThresholdSettings;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static Bitmap shown(PreviewActivity preview) {
        // The shown bitmap is the one inside the PhotoView's BitmapDrawable, which the assertSame
        // checks compare with ImageStore's bitmaps.
        return ((BitmapDrawable) ((PhotoView) preview.findViewById(R.id.imgPreview)).getDrawable()).getBitmap();
    }

    private static void idleFor(long millis) {
        // Moves the looper clock ahead and runs whatever falls due, which drives the button
        // repeats and the pulse animator.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aBarMovedByCodeRethresholds() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        // With thresholds of 0, the 10, 12, 14 pixel is not black, so the first result still shows
        // it unchanged.
        assertEquals(Color.rgb(10, 12, 14), shown(preview).getPixel(0, 0));
        ((SeekBar) preview.findViewById(R.id.skbG)).setProgress(20);
        ((SeekBar) preview.findViewById(R.id.skbB)).setProgress(20);
        ((SeekBar) preview.findViewById(R.id.skbR)).setProgress(20);

        // setProgress from code arrives with fromUser false, so the label, the threshold and an
        // apply all follow at once. The expected label text begins with a space.
        assertEquals(" 20", ((TextView) preview.findViewById(R.id.lblRED)).getText().toString());
        assertEquals(20, ThresholdSettings.getRedThreshold());
        TextView percentage = preview.findViewById(R.id.lblPercentagePrev);
        // Only after red also reaches 20 does pixel 0 qualify, giving 1 of 2 pixels, which is
        // 50.0%. The wait covers both the text and the shown bitmap.
        await(() -> "Black: 50.0%".contentEquals(percentage.getText()) && shown(preview) == ImageStore.getThresholdedBitmap());
        assertEquals(Color.BLACK, shown(preview).getPixel(0, 0));
    }

    @Test
    public void minusAndPlusStepOnceOnATapAndRepeatWhileHeld() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        SeekBar red = preview.findViewById(R.id.skbR);
        preview.findViewById(R.id.btnRedPlus).performClick();
        preview.findViewById(R.id.btnRedPlus).performClick();
        preview.findViewById(R.id.btnRedMinus).performClick();
        // Each tap is one step: 0 to 1, to 2, then back to 1. The threshold follows the bar.
        assertEquals(1, red.getProgress());
        assertEquals(1, ThresholdSettings.getRedThreshold());

        long now = SystemClock.uptimeMillis();
        // After ACTION_DOWN the first repeat fires at 400 ms and then every 80 ms, so 8 repeats
        // fall within 1000 ms. Expecting more than 3 leaves slack.
        preview.findViewById(R.id.btnGreenPlus).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(1000);
        int held = ((SeekBar) preview.findViewById(R.id.skbG)).getProgress();
        assertTrue(held > 3);
        // CANCEL removes the pending repeat; the further second of idling shows that the bar no
        // longer moves.
        preview.findViewById(R.id.btnGreenPlus).dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        idleFor(1000);
        assertEquals(held, ((SeekBar) preview.findViewById(R.id.skbG)).getProgress());
    }

    @Test
    public void aTapOnTheLabelAsksForTheThreshold() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        // The description label opens the dialog, whose message is the channel's prompt string.
        preview.findViewById(R.id.lblBlueDesc).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(preview.getString(R.string.enter_new_threshold_value_B), shadowOf(dialog).getMessage());
        ((EditText) shadowOf(dialog).getView()).setText("42");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs anything the OK click posted before the bar and the threshold are checked.
        idleFor(0);
        assertEquals(42, ((SeekBar) preview.findViewById(R.id.skbB)).getProgress());
        assertEquals(42, ThresholdSettings.getBlueThreshold());

        // An empty entry fails parseInt, and 256 is above the bar's max of 255. Both get the same
        // refusal, and the bar keeps 42.
        for (String wrong : new String[]{"", "256"}) {
            // The value label opens the same dialog as the description label above.
            preview.findViewById(R.id.lblBLUE).performClick();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(wrong);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleFor(0);
            assertEquals("Enter a whole number from 0 to 255.", ShadowToast.getTextOfLatestToast());
            assertEquals(42, ((SeekBar) preview.findViewById(R.id.skbB)).getProgress());
        }
    }

    @Test
    public void aTapOnThePicturePicksTheThresholds() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        PhotoView photoView = preview.findViewById(R.id.imgPreview);
        RectF picture = photoView.getDisplayRect();
        // A quarter of the way across the displayed 2-pixel-wide picture gives a fraction of 0.25,
        // and 0.25 × 2 truncates to pixel 0, the 10, 12, 14 one.
        float x = picture.left + picture.width() / 4;
        long now = SystemClock.uptimeMillis();
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, picture.centerY(), 0));
        photoView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, picture.centerY(), 0));
        // Leaves time for the touch pair to be taken as a tap and for the seek bar moves posted to
        // the UI thread to run.
        idleFor(500);

        assertEquals(10, ThresholdSettings.getRedThreshold());
        assertEquals(12, ThresholdSettings.getGreenThreshold());
        assertEquals(14, ThresholdSettings.getBlueThreshold());
        assertEquals(14, ((SeekBar) preview.findViewById(R.id.skbB)).getProgress());
        // Each channel of pixel 0 equals its new threshold, and the test is at-or-below, so it
        // turns black while the grey pixel stays.
        await(() -> shown(preview) == ImageStore.getThresholdedBitmap() && shown(preview).getPixel(0, 0) == Color.BLACK);
        assertEquals(Color.rgb(200, 200, 200), shown(preview).getPixel(1, 0));
    }

    @Test
    public void toggleBlacksPulsesBehindTheBlackVariant() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        PhotoView photoView = preview.findViewById(R.id.imgPreview);
        // Pauses Robolectric's choreographer, so animator frames follow the clock that idleFor
        // moves.
        ShadowChoreographer.setPaused(true);
        preview.findViewById(R.id.btnToggleBlacksPreview).performClick();
        // Turning blacks on swaps in the variant whose pure-black pixels are transparent.
        assertSame(ImageStore.getBlackThresholdedBitmap(), shown(preview));
        idleFor(100);
        int pulse = ((ColorDrawable) photoView.getBackground()).getColor();
        idleFor(200);
        // Colours read at 100 ms and 300 ms into the 700 ms black-to-magenta pulse are expected to
        // differ.
        assertNotEquals(pulse, ((ColorDrawable) photoView.getBackground()).getColor());

        preview.findViewById(R.id.btnToggleBlacksPreview).performClick();
        assertSame(ImageStore.getThresholdedBitmap(), shown(preview));
        idleFor(300);
        // After the pulse is cancelled the background is reset, and it stays TRANSPARENT through
        // further idling.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) photoView.getBackground()).getColor());

        // Storing the original again clears the thresholded results, so the toggle has nothing to
        // show and asks for a reload.
        ImageStore.setOriginalBitmap(ImageStore.getOriginalBitmap(), "holiday.jpg");
        preview.findViewById(R.id.btnToggleBlacksPreview).performClick();
        assertEquals(preview.getString(R.string.error_please_reload), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void beforeAfterSwapsTheOriginalAndTheResult() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        // The first press shows the untouched original, and the second brings back the thresholded
        // result.
        preview.findViewById(R.id.btnShowBeforeAfter).performClick();
        assertSame(ImageStore.getOriginalBitmap(), shown(preview));
        preview.findViewById(R.id.btnShowBeforeAfter).performClick();
        assertSame(ImageStore.getThresholdedBitmap(), shown(preview));
    }
}
