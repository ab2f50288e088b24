/*
 * Shows an image held by ImageStore in a zoomable PhotoView and lets the user tune red, green and
 * blue thresholds with seek bars, plus/minus buttons, label dialogs and taps on the image. The
 * public applyThresholds shows the original, reprocesses it on a worker thread and swaps the
 * result back in. The on-screen bitmap is chosen from four ImageStore bitmaps by the showingAfter
 * flag and the black state kept in imageFilter. Saving runs on a background thread; it needs write
 * permission, and request code 3 routes the EasyPermissions callbacks back into another save
 * attempt. Thresholds are written to preferences on every pause.
 */
package me.drabelix.oledbuddy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import io.getstream.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;

import me.drabelix.oledbuddy.listeners.ChannelSeekBarListener;
import me.drabelix.oledbuddy.listeners.RepeatTouchListener;
import me.drabelix.oledbuddy.listeners.TapThresholdListener;
import me.drabelix.oledbuddy.listeners.ThresholdDialogListener;
import me.drabelix.oledbuddy.imaging.AppColors;
import me.drabelix.oledbuddy.imaging.ImageStore;
import me.drabelix.oledbuddy.imaging.PulseBackground;
import me.drabelix.oledbuddy.imaging.ThresholdSettings;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the EasyPermissions callback target, so a permission result for the save flow reaches
 * onPermissionsGranted or onPermissionsDenied.
 */
public class PreviewActivity extends Activity implements EasyPermissions.PermissionCallbacks {
    private PhotoView photoView;
    /**
     * Holds the black on/off state that reloadImage, toggleBeforeAfter and applyThresholds read
     * through isBlackEnabled to choose between the black and the plain bitmap variants.
     */
    private PulseBackground imageFilter;

    private SeekBar redSeekBar;
    private SeekBar greenSeekBar;
    private SeekBar blueSeekBar;

    private Button toggleBlacksButton;
    private Button saveButton;
    private TextView percentageLabel;

    private SharedPreferences prefs;

    /**
     * Reference passed to the listener classes and used inside lambdas and background tasks that
     * need the activity.
     */
    private PreviewActivity activity = this;
    /**
     * True while the unprocessed original is on screen. toggleBeforeAfter flips it, and
     * applyThresholds resets it to false once the reprocessed image is shown.
     */
    private boolean showingAfter = false;


    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        prefs = getSharedPreferences("OLEDBuddyPrefs", Context.MODE_PRIVATE);

        photoView = findViewById(R.id.imgPreview);
        percentageLabel = findViewById(R.id.lblPercentagePrev);

        TextView redTopLabel = findViewById(R.id.lblRED);
        TextView greenTopLabel = findViewById(R.id.lblGREEN);
        TextView blueTopLabel = findViewById(R.id.lblBLUE);

        TextView redBottomLabel = findViewById(R.id.lblRedDesc);
        TextView greenBottomLabel = findViewById(R.id.lblGreenDesc);
        TextView blueBottomLabel = findViewById(R.id.lblBlueDesc);

        redSeekBar = findViewById(R.id.skbR);
        greenSeekBar = findViewById(R.id.skbG);
        blueSeekBar = findViewById(R.id.skbB);
        Button redSubtract = findViewById(R.id.btnRedMinus);
        Button redAdd = findViewById(R.id.btnRedPlus);
        Button greenSubtract = findViewById(R.id.btnGreenMinus);
        Button greenAdd = findViewById(R.id.btnGreenPlus);
        Button blueSubtract = findViewById(R.id.btnBlueMinus);
        Button blueAdd = findViewById(R.id.btnBluePlus);

        toggleBlacksButton = findViewById(R.id.btnToggleBlacksPreview);
        saveButton = findViewById(R.id.btnSave);

        ImageButton showBeforeAfterButton = findViewById(R.id.btnShowBeforeAfter);

        if (imageFilter == null) {
            imageFilter = new PulseBackground(photoView, prefs.getBoolean("UseBlackTheme", false));
        }

        // ImageStore gets the view before the current thresholded bitmap is shown in it.
        ImageStore.setPhotoView(photoView);
        photoView.setImageBitmap(ImageStore.getThresholdedBitmap());

        // The tap listener receives all three seek bars, so a tap on the image can reach any
        // channel.
        photoView.setOnPhotoTapListener(new TapThresholdListener(activity, redSeekBar, greenSeekBar, blueSeekBar));

        percentageLabel.setText(ImageStore.getPercentageText());

        showValue(redTopLabel, ThresholdSettings.getRedThreshold());
        showValue(greenTopLabel, ThresholdSettings.getGreenThreshold());
        showValue(blueTopLabel, ThresholdSettings.getBlueThreshold());

        // The progress is set before the change listeners are attached below, so these initial
        // values do not trigger ChannelSeekBarListener.
        redSeekBar.setProgress(ThresholdSettings.getRedThreshold());
        greenSeekBar.setProgress(ThresholdSettings.getGreenThreshold());
        blueSeekBar.setProgress(ThresholdSettings.getBlueThreshold());

        redSeekBar.setOnSeekBarChangeListener(new ChannelSeekBarListener(this, redTopLabel, AppColors.Channel.R));
        greenSeekBar.setOnSeekBarChangeListener(new ChannelSeekBarListener(this, greenTopLabel, AppColors.Channel.G));
        blueSeekBar.setOnSeekBarChangeListener(new ChannelSeekBarListener(this, blueTopLabel, AppColors.Channel.B));

        // Defaults to true when the preference is absent. Both the track and the thumb are tinted
        // with SRC_IN; otherwise any filter is cleared so the default style shows.
        if (prefs.getBoolean("MakeSlidersRGB", true)) {
            redSeekBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            greenSeekBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            blueSeekBar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
            redSeekBar.getThumb().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            greenSeekBar.getThumb().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            blueSeekBar.getThumb().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        }
        else {
            redSeekBar.getProgressDrawable().clearColorFilter();
            greenSeekBar.getProgressDrawable().clearColorFilter();
            blueSeekBar.getProgressDrawable().clearColorFilter();
            redSeekBar.getThumb().clearColorFilter();
            greenSeekBar.getThumb().clearColorFilter();
            blueSeekBar.getThumb().clearColorFilter();
        }

        // A tap steps the channel by one. The touch listener receives the same seek bar and step.
        redSubtract.setOnClickListener((view) -> redSeekBar.incrementProgressBy(-1));
        redSubtract.setOnTouchListener(new RepeatTouchListener(redSeekBar, -1, activity));
        redAdd.setOnClickListener((view) -> redSeekBar.incrementProgressBy(1));
        redAdd.setOnTouchListener(new RepeatTouchListener(redSeekBar, 1, activity));
        // One listener instance serves both the top and the bottom label, so either label opens
        // the same prompt for this channel.
        ThresholdDialogListener redThresholdDialogListener = new ThresholdDialogListener(redSeekBar, getString(R.string.enter_new_threshold_value_R), activity);
        redTopLabel.setOnClickListener(redThresholdDialogListener);
        redBottomLabel.setOnClickListener(redThresholdDialogListener);

        greenSubtract.setOnClickListener((view) -> greenSeekBar.incrementProgressBy(-1));
        greenSubtract.setOnTouchListener(new RepeatTouchListener(greenSeekBar, -1, activity));
        greenAdd.setOnClickListener((view) -> greenSeekBar.incrementProgressBy(1));
        greenAdd.setOnTouchListener(new RepeatTouchListener(greenSeekBar, 1, activity));
        ThresholdDialogListener greenThresholdDialogListener = new ThresholdDialogListener(greenSeekBar, getString(R.string.enter_new_threshold_value_G), activity);
        greenTopLabel.setOnClickListener(greenThresholdDialogListener);
        greenBottomLabel.setOnClickListener(greenThresholdDialogListener);

        blueSubtract.setOnClickListener((view) -> blueSeekBar.incrementProgressBy(-1));
        blueSubtract.setOnTouchListener(new RepeatTouchListener(blueSeekBar, -1, activity));
        blueAdd.setOnClickListener((view) -> blueSeekBar.incrementProgressBy(1));
        blueAdd.setOnTouchListener(new RepeatTouchListener(blueSeekBar, 1, activity));
        ThresholdDialogListener blueThresholdDialogListener = new ThresholdDialogListener(blueSeekBar, getString(R.string.enter_new_threshold_value_B), activity);
        blueTopLabel.setOnClickListener(blueThresholdDialogListener);
        blueBottomLabel.setOnClickListener(blueThresholdDialogListener);

        toggleBlacksButton.setOnClickListener((view) -> reloadImage());
        showBeforeAfterButton.setOnClickListener((view) -> toggleBeforeAfter(view));

        // The button is disabled before the save is queued on the AsyncTask pool, which keeps a
        // second tap from starting another save. saveImage re-enables it at its end on every path.
        saveButton.setOnClickListener((view) -> {
            saveButton.post(() -> saveButton.setEnabled(false));
            AsyncTask.execute(activity::saveImage);
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // apply() writes asynchronously, so pausing does not wait on disk. Thresholds are saved
        // under the Remembered keys even if nothing changed.
        prefs.edit().putInt("RememberedThreshValueRED", ThresholdSettings.getRedThreshold())
                .putInt("RememberedThreshValueGREEN", ThresholdSettings.getGreenThreshold())
                .putInt("RememberedThreshValueBLUE", ThresholdSettings.getBlueThreshold())
                .apply();
    }

    /**
     * Deprecation warnings are suppressed for the pre-Q public-directory API used in the
     * older-device branch.
     */
    @SuppressWarnings("deprecation")
    private void saveImage() {
        // Without this permission, the method only requests it. The save is retried from
        // onPermissionsGranted or from the denied dialog's OK button.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean errorOccurred = false;
        if (EasyPermissions.hasPermissions(activity, permission)) {
            String imageName = "NO FILENAME";
            String fullPath = "";
            String fileName = ImageStore.getBaseFileName();

            // The null check lets the method run even if prefs was never assigned.
            // PercentInFilename defaults to false.
            if (prefs != null && prefs.getBoolean("PercentInFilename", false)) {
                fileName += ImageStore.getPercentSuffix();
            }

            OutputStream outputStream = null;
            try {

                Uri imageUri = null;

                // On Q and later, the image is inserted through MediaStore with the relative path
                // Pictures/oledbuddy, and the stream is opened on the returned content URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Log.d("SaveImage", "USING Q SAVE BLOCK");

                    ContentResolver resolver = getContentResolver();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/oledbuddy");

                    imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    if (imageUri != null) {
                        outputStream = resolver.openOutputStream(imageUri);
                        // On this branch, fullPath is only the path part of the content URI. That
                        // string is what the media scan below receives.
                        fullPath = imageUri.getPath();
                        imageName = fileName;
                        errorOccurred = false;
                    }
                    else {
                        // A null insert result leaves outputStream null, so the compress step
                        // below also reports the failure.
                        errorOccurred = true;
                        Log.e("SaveImage", "imageUri was null in SDK_INT > VERSION_CODES.Q block");
                    }
                }
                else {
                    Log.d("SaveImage", "USING NON-Q SAVE BLOCK");
                    // Before Q, the file goes into an oledbuddy folder inside the public Pictures
                    // directory, which is created if missing.
                    String outputDirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
                    File oledbuddyDir = new File(outputDirName, "oledbuddy");
                    if (!oledbuddyDir.exists()) {
                        if (!oledbuddyDir.mkdirs()) {
                            Log.e("SaveImage", "Did not exist and 'mkdirs' failed for oledbuddyDir");
                            errorOccurred = true;
                            // Clearing the directory skips file creation. outputStream then stays
                            // null and the save counts as failed.
                            oledbuddyDir = null;
                        }
                    }
                    if (oledbuddyDir != null) {
                        int numAppended = 0;
                        String toAppend = "";
                        File output = new File(oledbuddyDir, fileName + ".png");
                        // Picks the first unused name. For example, if photo.png and photo(1).png
                        // exist, the loop tries photo(1).png, then settles on photo(2).png.
                        while (output.exists()) {
                            numAppended++;
                            toAppend = String.format(Locale.ENGLISH, "(%d)", numAppended);
                            output = new File(oledbuddyDir, fileName + toAppend + ".png");
                        }

                        outputStream = new FileOutputStream(output);
                        // FileProvider turns the file into a content URI. The notification's open,
                        // share and wallpaper intents can use that URI, while fullPath keeps the
                        // real filesystem path for the scan.
                        imageUri = getFileUri(output);
                        fullPath = output.getAbsolutePath();
                        imageName = output.getName();
                        errorOccurred = false;
                    }
                }

                Bitmap bitmapToSave = ImageStore.getThresholdedBitmap();
                // A failure flag from either branch, a missing bitmap or a missing stream all lead
                // to the error path. compress returns false when writing fails, and that is also
                // counted as an error.
                if (!errorOccurred && bitmapToSave != null && outputStream != null) {
                    errorOccurred = !bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                } else {
                    errorOccurred = true;
                    Log.e("SaveImage", "thresh or outputStream == null while saving image");
                }
                // An effectively final copy, so the lambda below can capture the name.
                String finalImageName = imageName;
                if (!errorOccurred) {
                    activity.runOnUiThread(() -> Toast.makeText(activity, getString(R.string.toast_saved_to_pictures, finalImageName), Toast.LENGTH_SHORT).show());


                    if (prefs.getBoolean("SaveNotifications", true)) {
                        // On Q and later, the name was only requested from MediaStore and no
                        // collision check was made here, so the notification uses the title
                        // variant for an inexact name.
                        boolean exactFilename = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            exactFilename = false;
                        }
                        showSaveNotification(imageUri,  finalImageName, exactFilename);
                    }
                    Log.d("MediaScannerConnection", "fullPath is: " + fullPath);
                    // The scan is skipped when no path was recorded. It lets media apps pick up
                    // the new file.
                    if (fullPath != null && fullPath.length() > 0) {
                        MediaScannerConnection.scanFile(activity, new String[]{fullPath}, new String[]{"image/png"}, null);
                    }
                }
            } catch (Exception ex) {
                // Any exception skips the rest of this block and counts as a failed save.
                errorOccurred = true;
                Log.e("SaveImage", "Exception saving image in large try block", ex);
            }
            finally {
                // The stream is closed on success, failure and exception alike. A close error is
                // only logged.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        Log.e("SaveImage", "Exception trying to close output stream", e);
                    }
                }
            }
            // The error toast is posted to the UI thread because this method runs on a background
            // thread.
            if (errorOccurred) {
                activity.runOnUiThread(() -> Toast.makeText(activity, R.string.error_could_not_save, Toast.LENGTH_LONG).show());
            }
        }
        else {
            // Request code 3 is the value that onRequestPermissionsResult, onPermissionsGranted
            // and onPermissionsDenied check for.
            EasyPermissions.requestPermissions(activity, getString(R.string.permission_file_write_rationale), 3, permission);
        }
        // Runs after both the save and the permission-request branch, and posts to the button
        // because this thread cannot touch views directly.
        saveButton.post(() -> saveButton.setEnabled(true));
    }

    /**
     * A null URI produces only a toast and no notification. Otherwise it builds an auto-cancelling
     * notification that shows the thresholded bitmap large, with open and share actions and, on
     * KitKat or later, a wallpaper action.
     */
    private void showSaveNotification(Uri imageUri, String imageName, boolean exactFilename) {
        if (imageUri == null) {
            runOnUiThread(() -> Toast.makeText(activity, R.string.error_image_uri_null, Toast.LENGTH_SHORT).show());
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence channelName = getString(R.string.notification_channel_name);
                String channelDescription = getString(R.string.notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel id must match the one given to the builder below. Creating a channel
                // that already exists does not reset its importance, so repeating this on each
                // save is harmless.
                NotificationChannel channel = new NotificationChannel("Saved Images", channelName, importance);
                channel.setDescription(channelDescription);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, "Saved Images")
                    .setSmallIcon(R.drawable.ic_image)
                    .setContentText(getString(R.string.notification_content))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);


            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                    .bigPicture(ImageStore.getThresholdedBitmap());



            builder.setStyle(bigPictureStyle);

            builder.setAutoCancel(true);

            if (exactFilename) {
                builder.setContentTitle(getString(R.string.notification_title, imageName));
            }
            else {
                builder.setContentTitle(getString(R.string.notification_title_inexact, imageName));
            }

            Intent openImageIntent = new Intent(Intent.ACTION_VIEW);
            openImageIntent.setDataAndType(imageUri, "image/png");
            openImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Each PendingIntent uses its own request code (4, 5, 6), so the open, share and
            // wallpaper actions do not collapse into one. The read-grant flag lets the viewer open
            // the content URI.
            PendingIntent openImagePendingIntent = PendingIntent.getActivity(activity, 4, openImageIntent, 0);
            builder.addAction(R.drawable.ic_open_image, getString(R.string.notification_action_open_image), openImagePendingIntent);

            Intent shareImageIntent = new Intent(Intent.ACTION_SEND);
            shareImageIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
            shareImageIntent.setType("image/png");
            // Wrapping the send intent in a chooser makes the system ask which app to share with.
            shareImageIntent = Intent.createChooser(shareImageIntent, getString(R.string.notification_action_share_image_title));
            PendingIntent sharePendingIntent = PendingIntent.getActivity(activity, 5, shareImageIntent, 0);
            builder.addAction(R.drawable.ic_share, getString(R.string.notification_action_share_image), sharePendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    // If this call throws IllegalArgumentException, the notification is still
                    // posted with the open and share actions, and a toast reports the missing
                    // wallpaper action.
                    Intent setWallpaperIntent = WallpaperManager.getInstance(activity).getCropAndSetWallpaperIntent(imageUri);
                    PendingIntent setWallpaperPendingIntent = PendingIntent.getActivity(activity, 6, setWallpaperIntent, 0);
                    builder.addAction(R.drawable.ic_wallpaper, getString(R.string.notification_action_set_wallpaper), setWallpaperPendingIntent);
                }
                catch (IllegalArgumentException ex) {
                    runOnUiThread(() -> Toast.makeText(activity, R.string.error_no_set_wallpaper_intent, Toast.LENGTH_SHORT).show());
                    Log.e("ShowSaveNotif", "Exception creating/adding wallpaper pending intent", ex);
                }
            }



            // The millisecond clock is cast to int, so each save gets a new id and earlier
            // notifications are not replaced.
            int notificationId = (int) (System.currentTimeMillis());

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
            notificationManagerCompat.notify(notificationId, builder.build());
        }
    }

    /**
     * Toggles the black variant and shows the bitmap that matches both flags, keeping the zoom.
     * For example, if the thresholded image is showing and blacks turn on, the black thresholded
     * bitmap is shown.
     */
    private void reloadImage() {
        // Keep the current zoom and position while the bitmap is swapped
        Matrix currentMatrix = new Matrix();
        photoView.getSuppMatrix(currentMatrix);
        // Without both thresholded bitmaps, the black state is left unchanged and only a toast is
        // shown. The saved matrix is still restored below.
        if (ImageStore.getBlackThresholdedBitmap() == null || ImageStore.getThresholdedBitmap() == null) {
            Toast.makeText(activity, R.string.error_please_reload, Toast.LENGTH_LONG).show();
        }
        else {
            imageFilter.toggleBlacks();
            if (showingAfter) {
                photoView.setImageBitmap(imageFilter.isBlackEnabled() ? ImageStore.getBlackOriginalBitmap() : ImageStore.getOriginalBitmap());
            }
            else {
                photoView.setImageBitmap(imageFilter.isBlackEnabled() ? ImageStore.getBlackThresholdedBitmap() : ImageStore.getThresholdedBitmap());
            }
        }
        photoView.setSuppMatrix(currentMatrix);
    }

    /**
     * When this runs from the click on the UI thread, the runnable executes at once, so the bitmap
     * is swapped before the flag is flipped below. A toast names the view now shown.
     */
    private void toggleBeforeAfter(View view) {
        Matrix currentMatrix = new Matrix();
        if (showingAfter) {
            activity.runOnUiThread(() -> {
                // The matrix is read and restored around setImageBitmap so the zoom and position
                // survive the swap.
                photoView.getSuppMatrix(currentMatrix);
                photoView.setImageBitmap(imageFilter.isBlackEnabled() ? ImageStore.getBlackThresholdedBitmap() : ImageStore.getThresholdedBitmap());
                photoView.setSuppMatrix(currentMatrix);
                Toast.makeText(activity, R.string.showing_after, Toast.LENGTH_SHORT).show();
            });

        }
        else {
            activity.runOnUiThread(() -> {
                photoView.getSuppMatrix(currentMatrix);
                photoView.setImageBitmap(imageFilter.isBlackEnabled() ? ImageStore.getBlackOriginalBitmap() : ImageStore.getOriginalBitmap());
                photoView.setSuppMatrix(currentMatrix);
                Toast.makeText(activity, R.string.showing_before, Toast.LENGTH_SHORT).show();
            });
        }
        showingAfter = !showingAfter;
    }

    private Uri getFileUri(File file) {
        // FileProvider resolves only files under paths configured for this authority, which is the
        // package name plus ".provider". Otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
    }

    /**
     * Writes the value with a leading space and an English locale, so 128 becomes " 128" with
     * ASCII digits.
     */
    public void showValue(TextView lbl, int value)
    {
        lbl.setText(String.format(Locale.ENGLISH, " %d", value));
    }


    /**
     * Does nothing if the original bitmap is missing or recycled. Otherwise it shows the original,
     * reprocesses off the UI thread, and then shows the new thresholded variant for the current
     * black state.
     */
    public void applyThresholds()
    {
        Bitmap bitmapBeforeFilter = ImageStore.getOriginalBitmap();
        if (bitmapBeforeFilter != null &&  !bitmapBeforeFilter.isRecycled()) {
            Matrix currentMatrix = new Matrix();
            activity.runOnUiThread(() -> {
                photoView.getSuppMatrix(currentMatrix);
                // The original stays on screen while processing runs, so the user sees the
                // unfiltered image until the result arrives.
                photoView.setImageBitmap(bitmapBeforeFilter);
                photoView.setSuppMatrix(currentMatrix);

                Thread applyFilterThread = new Thread(() -> {
                    // The black toggle is disabled while ImageStore reprocesses, so reloadImage
                    // cannot swap bitmaps mid-run. It is re-enabled in the UI callback below.
                    toggleBlacksButton.post(() -> toggleBlacksButton.setEnabled(false));
                    // This runs on the worker thread, and the callback below only runs after it
                    // returns.
                    ImageStore.processImage(activity);
                    runOnUiThread(() -> {
                        photoView.setImageBitmap(imageFilter.isBlackEnabled() ? ImageStore.getBlackThresholdedBitmap() : ImageStore.getThresholdedBitmap());
                        percentageLabel.setText(ImageStore.getPercentageText());
                        toggleBlacksButton.setEnabled(true);
                        photoView.setSuppMatrix(currentMatrix);
                        // The thresholded image is now shown, so if the original had been toggled
                        // on, the flag is reset and a toast notes the switch.
                        if (showingAfter) {
                            Toast.makeText(activity, R.string.showing_after, Toast.LENGTH_SHORT).show();
                            showingAfter = false;
                        }
                    });
                });
                applyFilterThread.start();
            });
        }
    }

    @Override
    public Resources.Theme getTheme() {

        // The prefs field is assigned only after super.onCreate, which can already ask for the
        // theme, so the preferences file is read here directly.
        Resources.Theme theme = super.getTheme();
        SharedPreferences sp = getSharedPreferences("OLEDBuddyPrefs", Context.MODE_PRIVATE);
        boolean useDarkTheme = sp.getBoolean("UseBlackTheme", false);
        if(useDarkTheme){
            // Applied with force=true on every call, so the black style overrides matching
            // attributes of the base theme.
            theme.applyStyle(R.style.BlackThemeWithAction, true);
        }

        return theme;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 3 is passed to EasyPermissions, which then calls onPermissionsGranted
        // or onPermissionsDenied on this activity.
        if (requestCode == 3) {
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, activity);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 3) {
            // The dialog's OK button runs saveImage again, which requests the permission once more
            // if it is still missing. Cancel does nothing.
            activity.runOnUiThread(() -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.permission_file_write_denied)
                        .setTitle(R.string.permission_required)
                        .setPositiveButton(R.string.dialog_ok,
                                (dialog, id) -> AsyncTask.execute(activity::saveImage))
                        .setNegativeButton(R.string.dialog_cancel, (dialog, id) -> {});
                AlertDialog dialog = builder.create();
                dialog.show();
            });

        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 3) {
            // The save is re-run off the UI thread, as with the button.
            AsyncTask.execute(activity::saveImage);
        }
    }
}
