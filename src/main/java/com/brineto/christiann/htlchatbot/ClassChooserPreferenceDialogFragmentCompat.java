/*
 * Dialog that lets the user pick a class name from entries loaded from the Firebase database, then
 * saves the choice. onCreateDialog builds the themed AlertDialog and runs onBindDialogView, which
 * attaches the listeners that fill the autocomplete list. onResume then takes over the positive
 * button, so a name that is not in the list keeps the dialog open and shows a status message. A
 * valid name is written to shared preferences under "class" and its matching record under
 * userInfo/<UserId>. Finally onDialogClosed removes the child listener and hands the name to
 * ClassChooserPreference.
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
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ClassChooserPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {
    // Popup für das Klassenauswahlmenü
    private AutoCompleteTextView mAutoCompleteTextView;
    private ProgressBar progressLoading;
    private TextView textViewStatus;
    // Benötigte Datenstrukturen für das Filtern und Speichern
    private ArrayList<String> classes = new ArrayList<>();
    /**
     * Kept in step with the classes name list: each child adds one record here and its name there,
     * so any name found in classes has a record here.
     */
    private ArrayList<UserClass> userInfos = new ArrayList<>();
    /**
     * Becomes true once the initial single-value read succeeds; it only decides which error text
     * the positive button shows.
     */
    private Boolean dataLoad = false;
    /**
     * The class node and its child listener, removed again when the dialog closes.
     */
    private DatabaseReference departmentsRef;
    private ChildEventListener classesListener;

    /**
     * The preference key is stored under ARG_KEY so that the base class getPreference can find the
     * ClassChooserPreference this dialog edits.
     */
    public static ClassChooserPreferenceDialogFragmentCompat newInstance(String key) {
        final ClassChooserPreferenceDialogFragmentCompat fragment = new ClassChooserPreferenceDialogFragmentCompat();
        final Bundle b = new Bundle(1);
        b.putString(ARG_KEY, key);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Called from onCreateDialog; wires the views, starts loading class entries into the adapter,
     * then prefills the text with the preference's current name.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Initialisieren der Variablen
        final ArrayAdapter<String> adapterClasses = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_dropdown_item_1line);
        // Beziehen des vom Popup genutzten Autocompletiontextviews
        this.mAutoCompleteTextView = (AutoCompleteTextView) view.findViewById(R.id.auto_txt_class);
        this.textViewStatus = (TextView) view.findViewById(R.id.txt_class_status);
        this.progressLoading = (ProgressBar) view.findViewById(R.id.progress_loading);
        this.mAutoCompleteTextView.setAnimation(null);
        this.mAutoCompleteTextView.setAdapter(adapterClasses);

        // Points at the classes child under the web-units node, both names taken from string
        // resources; kept in a field so onDialogClosed can detach from it.
        departmentsRef = FirebaseDatabase
                .getInstance()
                .getReference(getActivity().getResources().getString(R.string.firebase_data_web_units))
                .child(getActivity().getResources().getString(R.string.firebase_data_classes));
        // A one-off read of the same node whose only effect is to set dataLoad; if the read is
        // cancelled, the flag stays false.
        departmentsRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                dataLoad = true;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Firebase calls onChildAdded once for each existing child and again for each later
        // addition, so the dropdown grows as data arrives; changes and removals leave the lists as
        // they are.
        classesListener = departmentsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Each child is mapped onto UserClass; its name feeds the name list and the
                // dropdown, and the whole record is kept for the upload.
                UserClass userInfo = dataSnapshot.getValue(UserClass.class);
                userInfos.add(userInfo);
                classes.add(userInfo.getName());
                adapterClasses.add(userInfo.getName());
                adapterClasses.notifyDataSetChanged();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        if (this.mAutoCompleteTextView == null) {
            throw new IllegalStateException("Dialog view must contain a AutoCompleteTextView with id 'edit'");
        }
        // Prefill from the preference's in-memory name; with null, the field keeps its empty text,
        // and onResume later replaces it with the shared-preferences value anyway.
        String currentClass = null;
        DialogPreference preference = this.getPreference();
        if (preference instanceof ClassChooserPreference) {
            currentClass = ((ClassChooserPreference) preference).getClassname();
        }
        if (currentClass != null) {
            this.mAutoCompleteTextView.setText(currentClass);
        }

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        PreferenceManager.getDefaultSharedPreferences(getActivity());
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Runs after the dialog has been shown, so getButton returns real buttons; the positive
     * button's listener is replaced here on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Das nutzen einer eigenen onCLickListenervariable ist notwendig, um
        // das button clickevent ohne das schließen des Popups zu verarbeite
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final AlertDialog d = (AlertDialog) getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and all button handling is
        // then skipped.
        if (d != null) {
            Utils utils = new Utils(getActivity());
            this.mAutoCompleteTextView.setTextColor(utils.getAttrColor(R.attr.colorTextSecondary));
            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(getActivity().getResources().getColor(R.color.actionBtnDarkmode));
            positiveButton.setTextColor(getActivity().getResources().getColor(R.color.actionBtnDarkmode));
            // Replacing the listener stops the automatic dismiss, so the dialog closes only
            // through the explicit dismiss call below. Before it, the click is handed to the base
            // class as the positive button, so onDialogClosed gets true.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Filtern, ob Klasse existiert
                    if (classes.contains(mAutoCompleteTextView.getText().toString())) {
                        // Speichern der aktuellen Klasse in den Preferences
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // The chosen name goes under the "class" key, the same key onResume reads
                        // to prefill the field.
                        SharedPreferences.Editor Ed = sp.edit();
                        Ed.putString("class", mAutoCompleteTextView.getText().toString());
                        Ed.apply();
                        // Hochladen der UserInfos auf die Datenbank
                        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("UserId", "fehler");
                        // Finds the record whose name equals the typed text; on duplicates the
                        // last match wins, and a match exists because classes and userInfos are
                        // filled together.
                        UserClass info = null;
                        for (UserClass u : userInfos) {
                            if (u.getName().equals(mAutoCompleteTextView.getText().toString())) {
                                info = u;
                            }
                        }
                        // The progress bar appears just before the write, and the dialog closes
                        // right after it without waiting for the asynchronous setValue to finish.
                        progressLoading.setVisibility(ProgressBar.VISIBLE);
                        new UserInfo(info);
                        // Writes the whole record to userInfo/<userId>; if no UserId is stored,
                        // the fallback string "fehler" becomes the key.
                        DatabaseReference userInfoRef = FirebaseDatabase.getInstance().getReference().child("userInfo").child(userId);
                        userInfoRef.setValue(info);
                        // Schließen des Popups
                        ClassChooserPreferenceDialogFragmentCompat.this.onClick(d, DialogInterface.BUTTON_POSITIVE);
                        d.dismiss();
                    } else {
                        // Nutzer informieren über Eingabefehler
                        if (!dataLoad) {
                            // A false dataLoad means the initial read has not succeeded, so the
                            // name may be missing only because the list is not loaded yet.
                            textViewStatus.setText("Ein Fehler ist aufgetreten!");
                        } else {
                            textViewStatus.setText("Diese Klasse gibt es nicht!");
                        }

                    }
                }
            });
            // On every resume, resets the field to the saved "class" value, or to empty text when
            // none is saved; this overrides the prefill from onBindDialogView and drops any text
            // typed before the pause.
            String currentClass = prefs.getString("class", "");
            this.mAutoCompleteTextView.setText(currentClass);
        }
    }

    /**
     * The base class calls this when the dialog goes away, passing true only if the positive
     * button was the last one clicked.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        // Detaches only the child listener; Firebase drops the single-value listener by itself
        // after its one call.
        departmentsRef.removeEventListener(classesListener);
        if (positiveResult) {
            // Erhalten des neuen Klassenwertes
            String currentClass = this.mAutoCompleteTextView.getText().toString();
            DialogPreference preference = getPreference();
            if (preference instanceof ClassChooserPreference) {
                ClassChooserPreference classChooserPreference = ((ClassChooserPreference) preference);
                // Falls der Listener die Änderung akzeptiert:
                if (classChooserPreference.callChangeListener(currentClass)) {
                    // Speichert den Wert in den SharedPreferences
                    classChooserPreference.setClassname(currentClass);
                }
            }
        }
    }

    /**
     * Builds the dialog itself so that the theme from the popupStyle attribute applies, then
     * follows the base class steps: create the view, bind it, prepare the builder.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = getActivity();

        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the resolved theme resource id, which is
        // then passed as the AlertDialog theme.
        getActivity().getTheme().resolveAttribute(R.attr.popupStyle, typedValue, true);

        // Both buttons use this fragment as listener, which records the clicked button for
        // onDialogClosed; onResume later overrides the positive one.
        AlertDialog.Builder builder =  new AlertDialog.Builder(context, typedValue.data)
                .setTitle(getActivity().getResources().getString(R.string.popup_class_chooser_title))
                .setPositiveButton(getActivity().getResources().getString(R.string.popup_class_chooser_pos_btn), this)
                .setNegativeButton(getActivity().getResources().getString(R.string.popup_class_chooser_neg_btn), this);

        // A null view means nothing is bound, so no database listeners are attached in that case.
        View contentView = this.onCreateDialogView(context);
        if (contentView != null) {
            this.onBindDialogView(contentView);
            builder.setView(contentView);
        }

        this.onPrepareDialogBuilder(builder);
        Dialog dialog = builder.create();

        return dialog;
    }
}
