/*
 * Shows the app's settings from an XML resource and reacts to two events. A change of the
 * dark-mode switch sets the night mode and theme, then recreates the host activity. A request to
 * open a preference dialog is routed to custom dialog fragments for the time, class and text-size
 * preference types.
 */
package com.brineto.christiann.htlchatbot;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PreferenceFragmentCustom extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        //Load preferences
        addPreferencesFromResource(R.xml.custom_preference);

        // set new theme after reopening activity
        Preference darkModePreference = findPreference("pref_darkmode");
        darkModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is stored only after this returns true, so it is read from newValue.
                if ((Boolean) newValue) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                }
                else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
                // The theme is read back from the night mode just set, in the same way as
                // FunctionsActivity.setCurrentTheme.
                if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
                    getActivity().setTheme(R.style.AppThemeDark);
                }
                else if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
                    getActivity().setTheme(R.style.AppThemeLight);
                }
                // recreate rebuilds the activity so its views are inflated again under the new
                // theme.
                getActivity().recreate();
                // Returning true lets the preference store newValue.
                return true;
            }
        });
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        DialogFragment dialogFragment = null;
        if (preference instanceof TimePreference) {
            dialogFragment = TimePreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }
        if (preference instanceof ClassChooserPreference) {
            dialogFragment = ClassChooserPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }
        if (preference instanceof TextSizeChooserPreference) {
            dialogFragment = TextSizeChooserPreferenceDialogFragmentCompat.newInstance(preference.getKey());
        }

        if (dialogFragment != null) {
            // The target fragment link is how the support library's preference dialog finds the
            // preference it edits.
            dialogFragment.setTargetFragment(this, 0);
            // This tag is the one the support library uses for its own preference dialogs.
            dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        }
        else {
            // Other preference types get the library's default dialog.
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
