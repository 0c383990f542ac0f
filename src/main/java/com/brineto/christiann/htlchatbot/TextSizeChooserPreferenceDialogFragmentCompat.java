/*
 * Shows a dialog with three radio buttons for picking a text size and stores the choice through
 * TextSizeChooserPreference as the string "12", "16" or "20". onCreateDialog builds the
 * AlertDialog in the theme's popupStyle and calls onBindDialogView, which checks the button
 * matching the stored size. onResume then hides the positive button and listens for selection
 * changes, each of which runs onDialogClosed(true), so the size is saved at once and the dialog
 * dismissed. The radioGroup field is set during binding and read by both later steps, so binding
 * has to happen first.
 */
package com.brineto.christiann.htlchatbot;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class TextSizeChooserPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private RadioGroup radioGroup;

    /**
     * Stores the key under ARG_KEY so that getPreference can find the preference later; the Bundle
     * is sized for this one entry.
     */
    public static TextSizeChooserPreferenceDialogFragmentCompat newInstance(String key){

        final TextSizeChooserPreferenceDialogFragmentCompat fragment
                = new TextSizeChooserPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY,key);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        radioGroup = (RadioGroup) view.findViewById(R.id.radioSize);
        if (radioGroup == null) {
            throw new IllegalStateException(
                    "Dialog view must contain a AutoCompleteTextView with id 'edit'");
        }

        // Falls back to "0" when the preference is not a TextSizeChooserPreference; any value
        // other than 12, 16 or 20 checks no button here.
        String data = "0";
        DialogPreference preference = getPreference();
        if (preference instanceof TextSizeChooserPreference) {
            data = ((TextSizeChooserPreference) preference).getTextSize();
        }

        if(data.equals("12")){
            radioGroup.check(R.id.radioSmall);
        }
        if(data.equals("16")){
            radioGroup.check(R.id.radioMedium);
        }
        if(data.equals("20")){
            radioGroup.check(R.id.radioHuge);
        }

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // getDialog can return null, in which case the buttons are left as they are and no
        // listener is set.
        final AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            Utils utils = new Utils(getActivity());
            Button negativeButton = d.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(getActivity().getResources().getColor(R.color.actionBtnDarkmode));

            Button positiveButton = d.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setVisibility(View.GONE);

            // Selecting a size applies it right away, so no confirm button is needed
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    // check() in onBindDialogView ran before this listener was set, so
                    // preselecting the stored size does not trigger a save.
                    onDialogClosed(true);
                }
            });
        }
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // For example, with radioMedium checked the value becomes "16"; if none of the three
            // ids is checked, "0" is passed on.
            String data = "0";

            if(radioGroup.getCheckedRadioButtonId() == R.id.radioSmall){
                data = "12";
            }else if(radioGroup.getCheckedRadioButtonId() == R.id.radioMedium){
                data = "16";
            }else if(radioGroup.getCheckedRadioButtonId() == R.id.radioHuge){
                data = "20";
            }

            DialogPreference preference = getPreference();
            if (preference instanceof TextSizeChooserPreference) {
                TextSizeChooserPreference textSizeChooserPreference = ((TextSizeChooserPreference) preference);
                // setTextSize runs only if the change listener accepts the value; a rejected value
                // is dropped, and the dialog is dismissed either way, also for a negative result.
                if (textSizeChooserPreference.callChangeListener(data)) {
                    textSizeChooserPreference.setTextSize(data);
                }
            }
        }
        dismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        TypedValue typedValue = new TypedValue();
        // Resolves the popupStyle theme attribute and passes its data to the builder as the dialog
        // theme id.
        getActivity().getTheme().resolveAttribute(R.attr.popupStyle, typedValue, true);
        Dialog dialog;
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, typedValue.data)
                .setTitle(getActivity().getResources().getString(R.string.popup_text_size_chooser_title))
                .setPositiveButton(getActivity().getResources().getString(R.string.popup_text_size_chooser_pos_btn), this)
                .setNegativeButton(getActivity().getResources().getString(R.string.popup_text_size_chooser_neg_btn), this);

        // The view is bound before setView, so radioGroup is set by the time onResume uses it;
        // when onCreateDialogView returns null, nothing is bound and radioGroup stays null.
        View contentView = onCreateDialogView(context);
        if (contentView != null) {
            onBindDialogView(contentView);
            builder.setView(contentView);
        }
        onPrepareDialogBuilder(builder);

        dialog = builder.create();
        return dialog;
    }
}
