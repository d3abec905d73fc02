/*
 * Opens the settings activity with Robolectric and checks that its preferences show the stored
 * values and that changes reach the parts of the app that read them. Changes go through preference
 * objects and dialogs, as a user's would. They are then read back from AppSettings, from an open
 * console's views, or from the activities the app starts. Each test builds its own activities, and
 * console launches are closed afterwards.
 */
package org.rennoro.xp.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.process.ConsoleRunTest;
import org.rennoro.xp.process.ConsoleView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import prefs.SettingsFragment;
import settings.AppSettings;

/** The settings screen shows the stored values, and a change reaches the settings the app reads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsScreenTest
{
	/** Launches live in the registry, which outlives a test. */
	@After
	public void removeLaunches() throws InterruptedException
	{
		ConsoleRunTest.closeAllLaunches();
	}

	/**
	 * The activity is handed back through a one-element array because the return value is the
	 * fragment. The looper is idled so the fragment is attached before it is looked up in the
	 * settings container.
	 */
	private SettingsFragment open(SettingsActivity[] activity)
	{
		activity[0] = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return (SettingsFragment) activity[0].getSupportFragmentManager().findFragmentById(R.id.settings_container);
	}

	/** Runs the looper and the engine's thread until the main screen shows a console. */
	private static ConsoleView openConsole() throws InterruptedException
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starts the top-level loop the way a menu action does. This launches a console program
		// whose page appears only after the engine thread has run.
		main.handleMenuAction("{\"action\":\"top-level-loop\"}");
		ViewManager pages = main.findViewById(R.id.view_manager);
		// Each round sleeps 20 ms of real time for the engine thread and then advances the looper
		// by 100 ms. With 1500 rounds, that is up to 30 seconds of real waiting before the current
		// page is returned anyway.
		for (int i = 0; i < 1500 && !(pages.getCurrentModelView() instanceof ConsoleView); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return (ConsoleView) pages.getCurrentModelView();
	}

	@Test
	public void fontSizeAndLineWrapReachAnOpenConsole() throws Exception
	{
		ConsoleView console = openConsole();
		SettingsActivity[] activity = new SettingsActivity[1];
		SettingsFragment fragment = open(activity);
		NumberPickerPreference fontSize = fragment.findPreference("pref_font_size");
		// The summary shows the stored size with its unit; the starting value is 14.
		assertEquals("14 sp", fontSize.getSummary().toString());

		fragment.onDisplayPreferenceDialog(fontSize);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker sits somewhere inside the dialog's decor view, so it is found by searching
		// the whole view tree.
		NumberPicker picker = (NumberPicker) findPicker(dialog.getWindow().getDecorView());
		picker.setValue(20);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("20 sp", fontSize.getSummary().toString());
		TextView edit = console.findViewById(R.id.console_edit);
		// Worked case: 20 sp becomes 20 times the scaled density in pixels. At xhdpi with the
		// default font scale, that is 40 px.
		assertEquals(20 * edit.getResources().getDisplayMetrics().scaledDensity, edit.getTextSize(), 0.01f);

		// The open console starts with a horizontal scroll view. One click on the line-wrap switch
		// takes it out at once, without reopening the console.
		assertNotNull(console.findViewById(R.id.horizontal_scroll));
		fragment.findPreference("pref_line_wrap").performClick();
		assertNull(console.findViewById(R.id.horizontal_scroll));
	}

	/**
	 * Depth-first search that returns the first NumberPicker at or below the view, or null if
	 * there is none.
	 */
	private static android.view.View findPicker(android.view.View view)
	{
		if (view instanceof NumberPicker)
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				android.view.View found = findPicker(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void switchesAndFileTypesReachAppSettings()
	{
		SettingsActivity[] activity = new SettingsActivity[1];
		SettingsFragment fragment = open(activity);
		SwitchPreferenceCompat coloring = fragment.findPreference("pref_syntax_coloring");
		coloring.performClick();
		// The default passed here is true, so the check passes only if false was actually stored
		// by the click.
		assertFalse(AppSettings.getBoolean("pref_syntax_coloring", true));
		// The semantic highlighting depends on the coloring.
		assertFalse(fragment.findPreference("pref_semantic_highlighting").isEnabled());

		EditTextPreference fileTypes = fragment.findPreference("pref_file_types");
		// The summary shows the stored comma-separated list. Storing only pro makes pl
		// unsupported.
		assertEquals("pl,pro", fileTypes.getSummary().toString());
		fileTypes.setText("pro");
		assertFalse(AppSettings.isFileTypeSupported("pl"));
	}

	@Test
	public void themeChangeRestartsTheMainScreenInTheOtherTheme()
	{
		SettingsActivity[] activity = new SettingsActivity[1];
		SettingsFragment fragment = open(activity);
		ListPreference theme = fragment.findPreference("pref_theme");
		assertNotNull(theme);
		theme.setValue("Dark");
		// Storing the value is enough for AppSettings to report the dark theme's style.
		assertEquals(R.style.AppTheme_Dark, AppSettings.getThemeResId());
		// The task is rebuilt: the main screen with the settings on top.
		Application app = RuntimeEnvironment.getApplication();
		Set<String> started = new HashSet<>();
		// Drains every activity start recorded on the application. The set comparison ignores
		// order and repeats, so it checks only which two screens were started.
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
			started.add(intent.getComponent().getClassName());
		assertEquals(new HashSet<>(Arrays.asList(MainActivity.class.getName(), SettingsActivity.class.getName())), started);
		// Runs the main-looper work left by the restart before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
