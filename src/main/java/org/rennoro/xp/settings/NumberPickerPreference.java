/*
 * Holds an int preference whose bounds come from styled attributes and whose summary is a format
 * string filled with the current value. The persisted int is restored in onSetInitialValue, and
 * every later change goes through setValue, which saves the value, tells dependent preferences
 * when their blocked state flips, and refreshes the view.
 */
package org.rennoro.xp.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import app.styleables.StyleableAttrs;

public class NumberPickerPreference extends DialogPreference
{
    private final int minValue;
    private final int maxValue;

    private int value;

    public NumberPickerPreference(Context context)
    {
        this(context, null);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs)
    {
        this(context, attrs, org.rennoro.xp.R.attr.dialogPreferenceStyle);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        // Bounds default to 0 and 100 when the XML sets no minValue or maxValue; the array is
        // recycled once both are read.
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.numberPickerPreference);
        minValue = array.getInt(org.rennoro.xp.R.styleable.NumberPickerPreference_minValue, 0);
        maxValue = array.getInt(org.rennoro.xp.R.styleable.NumberPickerPreference_maxValue, 100);
        array.recycle();
    }

    public int getMaxValue()
    {
        return maxValue;
    }

    public int getMinValue()
    {
        return minValue;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        // Dependents are told only when shouldDisableDependents changes across the write, not on
        // every value change.
        boolean wasBlocking = shouldDisableDependents();
        this.value = value;
        persistInt(this.value);
        boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking)
            notifyDependencyChange(isBlocking);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index)
    {
        // The default is kept as the raw string; onSetInitialValue parses it.
        return array.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue)
    {
        // A persisted value wins over the default. With no default, 0 is used. A default such as
        // "5" is parsed to 5, and a non-numeric string makes parseInt throw NumberFormatException.
        int initialValue = getPersistedInt(defaultValue == null ? 0 : Integer.parseInt((String)defaultValue));
        setValue(initialValue);
    }

    @Override
    public CharSequence getSummary()
    {
        // The summary text is used as a format pattern: a summary of "%d lines" with value 5 shows
        // "5 lines".
        return String.format(super.getSummary().toString(), value);
    }
}
