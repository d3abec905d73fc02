/*
 * Robolectric tests of the AppSettings singleton. They cover the recent-runs list (its order, cap
 * and de-duplication, and reloading through onStart), editor view states updated in place, a page
 * index whose writes are dropped while updates are disabled, and debugger options derived from
 * shared preferences.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.process.KeyValueEntry;
import org.rennoro.xp.source.ViewState;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.config.ProgramConfig;

/** The lists and values AppSettings keeps for the drawer, the editor and the debugger. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppSettingsTest
{
	private static KeyValueEntry[] runs()
	{
		// Builds a fresh array on each call, so indexes always reflect the list as it is now.
		return (KeyValueEntry[]) AppSettings.getInstance().getRecentRuns().toArray();
	}

	@Test
	public void recentRunsKeepTheLatestFirstOnceEachUpToTenAndSurviveARestart()
	{
		AppSettings settings = AppSettings.getInstance();
		for (int i = 0; i < 12; i++)
			settings.addRecent(new ProgramConfig("run" + i, "/sdcard/run" + i + ".pl"));
		// Twelve runs fill the list past its cap of ten. Re-adding run5 moves it to the front with
		// no duplicate, which leaves run11 second, and also makes it the checked run.
		settings.addRecent(new ProgramConfig("run5", "/sdcard/run5.pl"));
		assertEquals(10, runs().length);
		assertEquals("run5", runs()[0].getTitle());
		assertEquals("run11", runs()[1].getTitle());
		assertEquals("run5", AppSettings.getString("checkedRun"));

		settings.getRecentRuns().remove(runs()[0]);
		// onStart reloads the stored list. Nine entries remain, so the removal from the live list
		// was persisted.
		settings.onStart();
		assertEquals(9, runs().length);
		assertEquals("run11", runs()[0].getTitle());
	}

	@Test
	public void viewStatesAreUpdatedInPlaceAndPausedUpdatesKeepTheSavedPage()
	{
		AppSettings settings = AppSettings.getInstance();
		AppSettings.getViewStates().saveViewState("/sdcard/a.pl", 1, 2, 0, 0);
		// This updates the entry saved just before rather than adding a second one. A selection
		// end of -1 is stored unchanged.
		settings.setSourcePosition("/sdcard/a.pl", 4, -1, 0, 30);
		ViewState[] states = (ViewState[]) settings.getRecentSources().toArray();
		assertEquals(1, states.length);
		ViewState state = AppSettings.getViewStates().findViewState("/sdcard/a.pl");
		assertEquals(4, state.getSelectionStart());
		assertEquals(-1, state.getSelectionEnd());
		assertEquals(30, state.getScrollY());

		settings.setPageIndex(2);
		settings.setUpdatesEnabled(false);
		// This write happens while updates are disabled, so after onStart the last process index
		// is still 2.
		settings.setPageIndex(0);
		settings.setUpdatesEnabled(true);
		settings.onStart();
		assertEquals(2, settings.getLastProcessIndex());
	}

	@Test
	public void debuggerOptionsFollowTheirPreferences()
	{
		// commit() writes synchronously, and the options read their values from these preferences.
		AppSettings.getPreferences().edit().putBoolean("pref_stop_previous", true).putInt("pref_leash", 5).commit();
		assertTrue(AppSettings.options.stopPrevious);
		assertEquals("[stop_previous(true),debug_selected_modules(false),leash(5)]", AppSettings.instance.options.toString());
		// A comma-separated list with spaces yields the two module names.
		AppSettings.putString("pref_debug_modules", "lists, queens");
		assertEquals(2, AppSettings.getDebugModules().length);
	}
}
