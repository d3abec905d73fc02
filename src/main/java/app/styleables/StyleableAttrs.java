package app.styleables;

import org.rennoro.xp.R;

/** The app's styleables that preferences read; index 0 is maxValue, index 1 minValue. */
public class StyleableAttrs
{
	public static final int[] numberPickerPreference = R.styleable.NumberPickerPreference;
}
