package com.brineto.christiann.htlchatbot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

/**
 * Dialog for TimePreference: a 24-hour TimePicker; the positive button stores the chosen time as
 * minutes since midnight.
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
    public void onResume() {
        super.onResume();
        // Dialog buttons exist only once the dialog is shown.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Button negativeButton = (Button) d.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(getActivity().getResources().getColor(R.color.actionBtnDarkmode));
            Button positiveButton = (Button) d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(getActivity().getResources().getColor(R.color.actionBtnDarkmode));
        }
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

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getActivity().getTheme();
        theme.resolveAttribute(R.attr.popupStyle, typedValue, true);
        DialogPreference preference = getPreference();
        // Title and button texts come from the preference (the library's defaults are OK and
        // Cancel); both buttons report to this fragment, so the base class sees which one was
        // pressed.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, typedValue.data)
                .setTitle(preference.getDialogTitle())
                .setPositiveButton(preference.getPositiveButtonText(), this)
                .setNegativeButton(preference.getNegativeButtonText(), this);

        // Same order as the base class: create the view, bind it, then prepare the builder.
        View contentView = onCreateDialogView(context);
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        }
        onPrepareDialogBuilder(builder);

        return builder.create();
    }
}
