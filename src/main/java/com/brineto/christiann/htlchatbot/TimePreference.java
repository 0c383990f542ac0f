package com.brineto.christiann.htlchatbot;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Dialog preference that stores a time of day as minutes since midnight (an int) under its
 * preference key, e.g. 450 for 07:30. Without a stored value or XML default it is 0 (00:00).
 */
public class TimePreference extends DialogPreference {

    private int mDialogLayoutResId = R.layout.popup_time_picker;
    private int time;

    public TimePreference(Context context) {
        this(context, null);
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public int getTime() {
        return time;
    }

    /**
     * Every set writes through to storage immediately.
     */
    public void setTime(int minutes) {
        time = minutes;
        persistInt(minutes);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setTime(restoreValue ? getPersistedInt(time) : (Integer) defaultValue);
    }

    @Override
    public int getDialogLayoutResource() {
        return mDialogLayoutResId;
    }
}
