package com.brineto.christiann.htlchatbot;

import android.os.Bundle;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.widget.TimePicker;

/**
 * Dialog for TimePreference: a 24-hour TimePicker; the positive button stores the chosen time as
 * minutes since midnight. The base class builds the dialog in the theme's alertDialogTheme.
 */
public class TimePreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private TimePicker mTimePicker;

    /**
     * The key is stored under ARG_KEY so getPreference() can find the preference when the fragment
     * is recreated.
     */
    public static TimePreferenceDialogFragmentCompat newInstance(String key) {

        final TimePreferenceDialogFragmentCompat fragment
                = new TimePreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
        if (mTimePicker == null) {
            throw new IllegalStateException(
                    "Dialog view must contain a TimePicker with id 'timePicker'");
        }

        int minutes = 0;
        DialogPreference preference = getPreference();
        if (preference instanceof TimePreference) {
            minutes = ((TimePreference) preference).getTime();
        }

        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(minutes / 60);
        mTimePicker.setCurrentMinute(minutes % 60);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Only the positive button stores; any other close just dismisses.
        if (positiveResult) {
            int minutes = mTimePicker.getCurrentHour() * 60 + mTimePicker.getCurrentMinute();

            DialogPreference preference = getPreference();
            if (preference instanceof TimePreference) {
                TimePreference timePreference = ((TimePreference) preference);
                // A change listener can reject the value, and then nothing is stored.
                if (timePreference.callChangeListener(minutes)) {
                    timePreference.setTime(minutes);
                }
            }
        }
    }
}
