/*
 * Lets the user pick a picture, decodes it and prepares it for PreviewActivity, or opens the
 * settings. The picked picture and its display name go to ImageStore.setOriginalBitmap, then
 * ThresholdSettings.loadRemembered, then ImageStore.processImage. The order matters: processImage
 * reads both the stored original and the thresholds. The preferences file holds the remembered
 * thresholds and a flag for the compression warning. The first time a picture is opened, the
 * preview starts only once that warning is closed; after that it starts at once.
 */
package me.drabelix.oledbuddy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import me.drabelix.oledbuddy.imaging.ImageStore;
import me.drabelix.oledbuddy.imaging.ThresholdSettings;

/**
 * Launcher screen: opens a picture, thresholds it with the remembered values and shows it in
 * PreviewActivity, or opens the settings.
 */
public class HomeActivity extends Activity {
    /**
     * Request code that onActivityResult checks, so results of other requests are ignored.
     */
    private static final int PICK_IMAGE = 1;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The same file name is what PreviewActivity's remembered thresholds are read from here,
        // and what the tests write into.
        prefs = getSharedPreferences("OLEDBuddyPrefs", Context.MODE_PRIVATE);

        findViewById(R.id.btnOpenImage).setOnClickListener((view) ->
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE));
        findViewById(R.id.btnSettings).setOnClickListener((view) ->
                startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other requests, a cancelled picker and a result without a uri end here without a
        // message.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException ex) {
            Log.e("OpenImage", "Could not read " + uri, ex);
        }
        // decodeStream gives null for bytes it cannot decode, such as a text file named .png.
        if (bitmap == null) {
            Toast.makeText(this, R.string.error_not_an_image, Toast.LENGTH_LONG).show();
            return;
        }
        // This also clears any earlier thresholded result, which processImage then rebuilds with
        // the thresholds loaded next.
        ImageStore.setOriginalBitmap(bitmap, getDisplayName(uri));
        ThresholdSettings.loadRemembered(prefs);
        ImageStore.processImage(this);

        // The warning shows by itself once, the first time a picture is opened.
        if (prefs.getBoolean("CompressionWarningShown", false)) {
            openPreview();
        }
        else {
            // The flag is written before the dialog appears, so the warning is not shown again
            // however the dialog ends up closed.
            prefs.edit().putBoolean("CompressionWarningShown", true).apply();
            // openPreview runs from the dialog's dismiss listener, so the preview starts only
            // after the warning is closed.
            showCompressionWarning(this, this::openPreview);
        }
    }

    private void openPreview() {
        startActivity(new Intent(this, PreviewActivity.class));
    }

    private String getDisplayName(Uri uri) {
        // Asks the provider for the DISPLAY_NAME column; a null cursor, an empty cursor or a null
        // name all fall through to the uri.
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        // For a file uri ending in /holiday.jpg this gives holiday.jpg, which getBaseFileName
        // later turns into holiday.
        return uri.getLastPathSegment();
    }

    /**
     * Explains why near-black is turned back to black and why the result is a PNG. onClose, when
     * not null, runs once the dialog is closed.
     */
    public static void showCompressionWarning(Activity activity, Runnable onClose) {
        // The OK button has no listener of its own; it only closes the dialog, and closing by any
        // means reaches the dismiss listener.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.compression_warning_title)
                .setMessage(R.string.compression_warning)
                .setPositiveButton(R.string.dialog_ok, null)
                .setOnDismissListener((dialog) -> {
                    if (onClose != null) {
                        onClose.run();
                    }
                })
                .show();
    }
}
