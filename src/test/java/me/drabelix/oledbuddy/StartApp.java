/*
 * Prints the home screen's view tree, then stops unless an image path was supplied. With a path it
 * passes the file to HomeActivity through the shared pick helper and accepts any warning dialog
 * still showing. It then follows the intent the home screen started into a PreviewActivity and
 * prints that tree as well. The print helper walks views depth-first, adding two spaces of indent
 * per level, so the output mirrors the layout nesting.
 */
package me.drabelix.oledbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Starts the app the way the launcher does, under Robolectric, which stands in for the phone, and
 * prints what the screen shows. Run by name: mvn -B test -Dtest=StartApp [-Dimage=picture file].
 * Given a picture, it hands the file to HomeActivity as the picker's result and prints the preview.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        print("Home screen", home.findViewById(android.R.id.content), "");
        String image = System.getProperty("image");
        // A missing or empty property ends the run after the home screen.
        if (image == null || image.isEmpty()) {
            return;
        }
        HomeActivityTest.pick(home, new File(image));

        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the warning and idling the looper lets the home screen go on to start the
        // preview.
        if (warning != null && warning.isShowing()) {
            System.out.println("Dialog: " + shadowOf(warning).getMessage());
            warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(home).getNextStartedActivity();
        // No started activity means the picture was refused; the latest toast, which may be null,
        // shows why.
        if (next == null) {
            System.out.println("No preview opened. Toast: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, next).setup().get();
        print("Preview", preview.findViewById(android.R.id.content), "");
    }

    private static void print(String title, View view, String indent) {
        // Only the top call passes a title; recursive calls pass null, so each tree gets one
        // header.
        if (title != null) {
            System.out.println("== " + title);
        }
        String line = view.getClass().getSimpleName();
        // TextView is tested first, so buttons and other TextView subclasses print their text.
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        else if (view instanceof SeekBar) {
            line += " " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax();
        }
        else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            // Intrinsic size of the drawable, which is not necessarily the view's on-screen size.
            line += " picture " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight();
        }
        System.out.println(indent + line);
        if (view instanceof ViewGroup) {
            // Children are printed in index order, one level deeper each time.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(null, ((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
