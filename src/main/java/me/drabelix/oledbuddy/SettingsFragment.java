/*
 * Shows the settings screen from R.xml.preferences, stored in the OLEDBuddyPrefs file the
 * activities read, and makes one entry reopen the compression warning.
 */
package me.drabelix.oledbuddy;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // This is set before the XML loads, so values go to OLEDBuddyPrefs and not to the default
        // file.
        getPreferenceManager().setSharedPreferencesName("OLEDBuddyPrefs");
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Preference viewCompressionWarning = findPreference("ShowCompressionWarningOnceMore");
        viewCompressionWarning.setOnPreferenceClickListener(preference -> {
            HomeActivity.showCompressionWarning(getActivity(), null);
            return true;
        });
    }
}
