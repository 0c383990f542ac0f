/*
 * A dialog preference that keeps a text size as a string and shows the dialog layout given by
 * mDialogLayoutResId. The shorter constructors chain to the four-argument one, passing defStyle as
 * both the style attribute and the style resource. onGetDefaultValue reads the default as a
 * string. onSetInitialValue either restores the persisted value, falling back to the current
 * textSize, or uses that default, and setTextSize stores it in the field and in preferences.
 */
package com.brineto.christiann.htlchatbot;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

public class TextSizeChooserPreference extends DialogPreference {

    private int mDialogLayoutResId = R.layout.popup_choose_text_size;
    private String textSize;

    public TextSizeChooserPreference(Context context) {
        this(context, null);
    }

    public TextSizeChooserPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSizeChooserPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }

    public TextSizeChooserPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);

    }

   public String getTextSize(){
       return textSize;
   }

   public void setTextSize(String value){
       textSize = value;
       persistString(value);
}

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setTextSize(restoreValue ? getPersistedString(textSize) : (String)defaultValue);
    }

    @Override
    public int getDialogLayoutResource(){
        return mDialogLayoutResId;
    }

}
