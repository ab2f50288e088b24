/*
 * Robolectric tests that drive HomeActivity the way a user does: clicking the open button,
 * answering the picker with a file uri, then checking the warning dialog, the started activities
 * and what ImageStore holds. The static helpers writePicture, pick, openPreview and await are
 * reused by PreviewActivityTest. ImageStore and ThresholdSettings are static and shared across
 * tests. Each test's preferences start out empty, so the warning appears on the first pick.
 */
package me.drabelix.oledbuddy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import me.drabelix.oledbuddy.imaging.ImageStore;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 2x1 picture: a near-black pixel and a grey one. */
    static File writePicture(File file) throws IOException {
        // Pixel 0, at 10, 12 and 14, has every channel at or below a threshold of 20 and turns
        // black. Pixel 1, at 200, stays as it is. With thresholds of 20 the black share is
        // therefore 1 of 2 pixels.
        Bitmap bitmap = Bitmap.createBitmap(new int[]{Color.rgb(10, 12, 14), Color.rgb(200, 200, 200)}, 2, 1, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded pixels keep their exact values. The file's .jpg name
            // only matters for the display name, since decoding goes by content.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Chooses the file in the picker that HomeActivity's button opens. */
    static void pick(HomeActivity home, File file) {
        home.findViewById(R.id.btnOpenImage).performClick();
        // The recorded request is used both to check its action and to send the result back under
        // the same request code.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // Takes the next plain started activity and drops it, so later checks of started
        // activities start from what the result handling starts.
        shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        // receiveResult delivers this intent to onActivityResult as a RESULT_OK answer to the
        // recorded request.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Runs work posted to the main looper, such as showing the warning dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a picture from the launcher screen, as a user does, and starts the preview on it. */
    static PreviewActivity openPreview(File folder) throws IOException {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        pick(home, writePicture(new File(folder, "holiday.jpg")));
        // The warning is the first dialog in a fresh test; clicking OK closes it, and its dismiss
        // listener starts the preview.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The preview is built from the very intent HomeActivity started, so it sees the
        // ImageStore state set up by the pick.
        return Robolectric.buildActivity(PreviewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper until the background work that the app started has done. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before the final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void openingAPictureShowsTheWarningOnceThenThePreview() throws IOException {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // commit writes at once, so loadRemembered during the pick reads 20 for every channel.
        home.getSharedPreferences("OLEDBuddyPrefs", Context.MODE_PRIVATE).edit()
                .putInt("RememberedThreshValueRED", 20).putInt("RememberedThreshValueGREEN", 20)
                .putInt("RememberedThreshValueBLUE", 20).commit();
        File picture = writePicture(folder.newFile("holiday.jpg"));

        pick(home, picture);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.compression_warning), shadowOf(warning).getMessage());
        // While the warning is open, no preview has been started.
        assertNull(shadowOf(home).getNextStartedActivity());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PreviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // The pixel at 10, 12 and 14 is at or below 20 in each channel, so it is black; the 200
        // grey is above and kept.
        assertEquals(Color.BLACK, ImageStore.getThresholdedBitmap().getPixel(0, 0));
        assertEquals(Color.rgb(200, 200, 200), ImageStore.getThresholdedBitmap().getPixel(1, 0));
        // The name comes from the file uri's last segment, with .jpg removed.
        assertEquals("holiday", ImageStore.getBaseFileName());

        // Forgets the first dialog, so the null check below proves that no new warning was shown.
        ShadowAlertDialog.reset();
        pick(home, picture);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PreviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFileThatIsNoPictureIsRefused() throws IOException {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // A .png name with text content: decoding fails, so the not-an-image toast appears and no
        // preview starts.
        File text = folder.newFile("notes.png");
        Files.write(text.toPath(), "not a picture".getBytes());

        pick(home, text);
        assertEquals(home.getString(R.string.error_not_an_image), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
