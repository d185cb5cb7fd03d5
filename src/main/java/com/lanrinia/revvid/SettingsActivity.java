/*
 * Shows the settings screen from its layout. The nested fragment inflates the preference tree from
 * R.xml.preferences, and the preference library stores the changes.
 */
package com.lanrinia.revvid;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The theme and download quality settings, kept in the default shared preferences.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    /**
     * Must be public and static so the fragment framework can recreate it by reflection without an
     * outer instance.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
