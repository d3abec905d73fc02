/*
 * Builds the settings screen from the preferences XML. A NumberPickerPreference gets a
 * NumberPickerDialog in place of the library's default dialog, and every other preference gets the
 * default. The dialog finds its preference through the key argument and the target fragment.
 */
package prefs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

import org.rennoro.xp.R;
import org.rennoro.xp.settings.NumberPickerPreference;

/**
 * The preferences of the settings screen. A {@link NumberPickerPreference} opens a number picker.
 */
public class SettingsFragment extends PreferenceFragmentCompat
{
	private static final String DIALOG_TAG = "SettingsFragment.dialog";

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.preferences, rootKey);
	}

	@Override
	public void onDisplayPreferenceDialog(Preference preference)
	{
		if (!(preference instanceof NumberPickerPreference))
		{
			super.onDisplayPreferenceDialog(preference);
			return;
		}
		// A dialog already showing under this tag means a repeated tap, so no second dialog is
		// stacked.
		if (getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null)
			return;
		NumberPickerDialog dialog = new NumberPickerDialog();
		Bundle args = new Bundle(1);
		// PreferenceDialogFragmentCompat looks its preference up in the target fragment by this
		// key, so both the key and the target fragment must be set before show.
		args.putString("key", preference.getKey());
		dialog.setArguments(args);
		dialog.setTargetFragment(this, 0);
		dialog.show(getParentFragmentManager(), DIALOG_TAG);
	}

	/** Picks a value between the preference's minimum and maximum. */
	public static class NumberPickerDialog extends PreferenceDialogFragmentCompat
	{
		private NumberPicker picker;

		@Override
		protected View onCreateDialogView(Context context)
		{
			NumberPickerPreference preference = (NumberPickerPreference) getPreference();
			// The minimum and maximum are set before the value, because NumberPicker clamps the
			// value into its range.
			picker = new NumberPicker(context);
			picker.setMinValue(preference.getMinValue());
			picker.setMaxValue(preference.getMaxValue());
			picker.setValue(preference.getValue());
			return picker;
		}

		@Override
		public void onDialogClosed(boolean positiveResult)
		{
			NumberPickerPreference preference = (NumberPickerPreference) getPreference();
			// The change listener can veto the value, so the preference is written only when OK
			// was pressed and the listener accepted it.
			if (positiveResult && preference.callChangeListener(picker.getValue()))
				preference.setValue(picker.getValue());
		}
	}
}
