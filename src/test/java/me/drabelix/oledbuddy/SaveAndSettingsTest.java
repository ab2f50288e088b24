/*
 * Robolectric tests of saving the processed picture and of where settings are stored. Each save
 * goes through the save helper, which clicks the button, waits for the expected toast and for the
 * button to be usable again, then clears toasts. One test covers the default SDK path (MediaStore
 * plus a notification) and another forces SDK_INT to P for the file path under Pictures. The
 * permission test answers the request by calling onRequestPermissionsResult directly. The last two
 * tests reopen a preview to check that thresholds and switches written to "OLEDBuddyPrefs" change
 * what the next screen shows.
 */
package me.drabelix.oledbuddy;

import static me.drabelix.oledbuddy.HomeActivityTest.await;
import static me.drabelix.oledbuddy.HomeActivityTest.openPreview;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.preference.SwitchPreferenceCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import me.drabelix.oledbuddy.imaging.AppColors;
import me.drabelix.oledbuddy.imaging.ImageStore;
import me.drabelix.oledbuddy.imaging.ThresholdSettings;

@RunWith(RobolectricTestRunner.class)
public class SaveAndSettingsTest {
    /**
     * Granted on the shadow application before saving so the save runs at once; the permission
     * test leaves it out to reach the request path.
     */
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Fresh folder for each test, passed to openPreview.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every notification posted so far through the shadowed NotificationManager, used both to
     * count and to inspect them.
     */
    private static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Taps save and waits until the background save has shown its toast and enabled the button. */
    private static void save(PreviewActivity preview, String toast) throws InterruptedException {
        preview.findViewById(R.id.btnSave).performClick();
        // Waiting for the enabled button as well as the toast makes sure the background work has
        // finished. The reset below matters because consecutive saves can expect the same text, as
        // in the first test, and an old toast would otherwise satisfy the next wait.
        await(() -> ShadowToast.showedToast(toast) && preview.findViewById(R.id.btnSave).isEnabled());
        ShadowToast.reset();
    }

    @Test
    public void saveWritesThePngThroughMediaStoreAndPostsANotification() throws Exception {
        // On this path the toast names the picture without an extension, unlike the ".png" names
        // in the pre-Q test.
        PreviewActivity preview = openPreview(folder.getRoot());
        shadowOf(preview.getApplication()).grantPermissions(WRITE);
        save(preview, preview.getString(R.string.toast_saved_to_pictures, "holiday"));

        Notification notification = notifications(preview).get(0);
        // This path uses the inexact title variant, while the pre-Q test expects the plain one.
        assertEquals(preview.getString(R.string.notification_title_inexact, "holiday"), notification.extras.getString(Notification.EXTRA_TITLE));
        // Two actions: the first carries the saved image's Uri as its data, the second is the
        // share action.
        assertEquals(2, notification.actions.length);
        assertEquals(preview.getString(R.string.notification_action_share_image), notification.actions[1].title);
        // The first action's pending intent wraps an intent whose data is the saved content Uri,
        // so reading it back checks what was actually written.
        Uri saved = shadowOf(notification.actions[0].actionIntent).getSavedIntent().getData();
        try (InputStream in = preview.getContentResolver().openInputStream(saved)) {
            // sameAs compares size, config and every pixel, so the PNG written must decode to
            // exactly the thresholded bitmap.
            assertTrue(BitmapFactory.decodeStream(in).sameAs(ImageStore.getThresholdedBitmap()));
        }
        // Robolectric has no wallpaper cropper, so the wallpaper action is left out with a toast.
        preview.getSharedPreferences("OLEDBuddyPrefs", Context.MODE_PRIVATE).edit().putBoolean("SaveNotifications", false).commit();
        // With SaveNotifications off the save still succeeds and shows its toast but posts
        // nothing, so the count stays at one.
        save(preview, preview.getString(R.string.toast_saved_to_pictures, "holiday"));
        assertEquals(1, notifications(preview).size());

        // Recycling the shared thresholded bitmap makes the next save fail; the helper still needs
        // the button enabled again, so a failed save must restore it too.
        ImageStore.getThresholdedBitmap().recycle();
        save(preview, preview.getString(R.string.error_could_not_save));
    }

    @Test
    public void beforeQTheFileLandsInPicturesWithACounterAndThePercentage() throws Exception {
        // Forces the legacy branch, where the file is written into the public Pictures folder.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        PreviewActivity preview = openPreview(folder.getRoot());
        shadowOf(preview.getApplication()).grantPermissions(WRITE);
        // Robolectric's Pictures folder is not under its external storage, so the FileProvider
        // refuses the file.
        save(preview, preview.getString(R.string.error_could_not_save));

        // Pointing the public directory at the external storage root puts Pictures where the
        // FileProvider accepts it, so the same save now succeeds.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "oledbuddy");
        save(preview, preview.getString(R.string.toast_saved_to_pictures, "holiday.png"));
        // A second save under the same name gets "(1)" before the extension instead of overwriting
        // "holiday.png".
        save(preview, preview.getString(R.string.toast_saved_to_pictures, "holiday(1).png"));
        assertTrue(new File(dir, "holiday.png").isFile());
        String title = preview.getString(R.string.notification_title, "holiday(1).png");
        // anyMatch is used because both saves posted notifications and only the second carries
        // this title.
        assertTrue(notifications(preview).stream().anyMatch(n -> title.equals(n.extras.getString(Notification.EXTRA_TITLE))));

        preview.getSharedPreferences("OLEDBuddyPrefs", Context.MODE_PRIVATE).edit().putBoolean("PercentInFilename", true).commit();
        // With PercentInFilename on, a suffix of the form "_N%" goes before the extension; here it
        // is "_0%".
        save(preview, preview.getString(R.string.toast_saved_to_pictures, "holiday_0%.png"));
        assertTrue(new File(dir, "holiday_0%.png").isFile());
    }

    @Test
    public void withoutThePermissionItIsAskedForAndExplained() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        preview.findViewById(R.id.btnSave).performClick();
        // Clicking save without the grant only requests the permission (code 3) and shows no toast
        // until the answer comes back.
        await(() -> shadowOf(preview).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(preview).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        assertNull(ShadowToast.getTextOfLatestToast());

        preview.onRequestPermissionsResult(3, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        // Idling the main looper lets the denial dialog appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(preview.getString(R.string.permission_file_write_denied), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button asks again, which shows up as a new request object rather than the
        // captured one.
        await(() -> request != shadowOf(preview).getLastRequestedPermission());

        // Granting on the shadow first keeps the app's own permission state in line with the
        // GRANTED answer passed in below, and the save then completes.
        shadowOf(preview.getApplication()).grantPermissions(WRITE);
        preview.onRequestPermissionsResult(3, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        await(() -> ShadowToast.showedToast(preview.getString(R.string.toast_saved_to_pictures, "holiday")));
    }

    @Test
    public void thresholdsAreRememberedForTheNextPicture() throws Exception {
        PreviewActivity preview = openPreview(folder.getRoot());
        ((SeekBar) preview.findViewById(R.id.skbR)).setProgress(30);
        ((SeekBar) preview.findViewById(R.id.skbG)).setProgress(40);
        ((SeekBar) preview.findViewById(R.id.skbB)).setProgress(50);
        // Pausing is where the slider values are stored.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(preview);
        // Clearing red in memory proves that the 30 seen later is read back from storage, not left
        // over in the static.
        ThresholdSettings.setThreshold(AppColors.Channel.R, 0);

        PreviewActivity next = openPreview(folder.getRoot());
        assertEquals(30, ThresholdSettings.getRedThreshold());
        assertEquals(50, ((SeekBar) next.findViewById(R.id.skbB)).getProgress());
    }

    @Test
    public void settingsAreKeptInThePrefsFileThatTheActivitiesRead() throws Exception {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        home.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Keys and expected defaults pair by index; the key is the assertion message so a failure
        // names the switch.
        String[] keys = {"UseBlackTheme", "MakeSlidersRGB", "PercentInFilename", "SaveNotifications"};
        boolean[] defaults = {false, true, false, true};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], defaults[i], ((SwitchPreferenceCompat) fragment.findPreference(keys[i])).isChecked());
        }
        // Each click toggles the switch and writes to "OLEDBuddyPrefs", the file checked below,
        // rather than to default preferences.
        fragment.findPreference("UseBlackTheme").performClick();
        fragment.findPreference("MakeSlidersRGB").performClick();
        SharedPreferences prefs = home.getSharedPreferences("OLEDBuddyPrefs", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("UseBlackTheme", false));
        assertFalse(prefs.getBoolean("MakeSlidersRGB", true));

        // This entry shows the compression warning again as a dialog.
        fragment.findPreference("ShowCompressionWarningOnceMore").performClick();
        assertEquals(home.getString(R.string.compression_warning), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // A new preview reads the switched values: the black theme makes colorBackground pure
        // black, and turning RGB sliders off leaves the red bar's drawable without a colour
        // filter.
        PreviewActivity preview = openPreview(folder.getRoot());
        TypedValue background = new TypedValue();
        preview.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        assertEquals(Color.BLACK, background.data);
        assertNull(((SeekBar) preview.findViewById(R.id.skbR)).getProgressDrawable().getColorFilter());
    }
}
