/*
 * A dialog preference that keeps one class name string. setClassname updates the field and
 * persists it. onSetInitialValue either restores the stored value or takes the XML default. The
 * dialog layout is fixed to one resource. The dialog fragment in this package calls setClassname
 * after a confirmed choice.
 */
package com.brineto.christiann.htlchatbot;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class ClassChooserPreference extends DialogPreference {

    private String classname;

    private int mDialogLayoutResId = R.layout.popup_choose_classv2;

    public ClassChooserPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ClassChooserPreference(Context context) {
        this(context, null);
    }

    public ClassChooserPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClassChooserPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        // Passes defStyleAttr again as defStyleRes, so a preference created through the one- or
        // two-argument constructor gets 0 for both.
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
        persistString(classname);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field is the fallback for getPersistedString, and that field
        // is null on the first call unless setClassname ran earlier.
        setClassname(restoreValue ? getPersistedString(classname)
                : (String) defaultValue);
    }

    // this will inflate your custom layout in the dialog
    @Override
    public int getDialogLayoutResource() {
        return mDialogLayoutResId;
    }
}
