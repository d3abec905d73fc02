/*
 * Drives the real MainActivity under Robolectric to check the navigation drawer and what its items
 * start. Each test builds the activity, idles the main looper, and then works through the drawer's
 * views. The bottom tabs in the drawer header decide which menu and which recent entries the
 * drawer shows. Drawer motion only advances while frames are drawn, so StartTest.settle is called
 * after opening the drawer and before checking whether it is open. Items are checked only through
 * the intents the activity starts, which the shadow hands back one per call.
 */
package org.rennoro.xp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.SubMenu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.config.RunConfigsActivity;
import org.rennoro.xp.process.ConsoleRunTest;
import org.rennoro.xp.settings.SettingsActivity;
import org.rennoro.xp.source.SourceView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.config.ProgramConfig;
import settings.AppSettings;

/** The main screen's drawer: its three tabs, their recent entries, and the items it starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainDrawerTest
{
	/** Launches live in the registry, which outlives a test. */
	@After
	public void removeLaunches() throws InterruptedException
	{
		ConsoleRunTest.closeAllLaunches();
	}

	private MainActivity start()
	{
		// setup() takes the activity through create, start and resume. Idling the main looper
		// afterwards runs the work posted during those steps, so each test sees the screen after
		// that work has run.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}


	/**
	 * Reads the recent submenu's titles in menu order. The submenu is rebuilt when the tab
	 * changes, so it must be read again after every tab switch.
	 */
	private static List<String> recents(Menu menu)
	{
		SubMenu recent = menu.findItem(R.id.nav_item_recent).getSubMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recent.size(); i++)
			titles.add(recent.getItem(i).getTitle().toString());
		return titles;
	}

	@Test
	public void eachTabFillsTheDrawerWithItsMenuAndRecentEntries()
	{
		// Seeds one file view state and one recent run before the activity starts, so the file tab
		// and the run tab each have a known entry to show.
		AppSettings.getViewStates().saveViewState("/sdcard/queens.pl", 3, 7, 0, 0);
		AppSettings.getInstance().addRecent(new ProgramConfig("Hanoi", "/sdcard/hanoi.pl"));
		MainActivity activity = start();
		NavigationView nav = activity.findViewById(R.id.nav_view);
		// The tabs sit in the navigation view's first header and share the id nav_view with the
		// navigation view itself. They are therefore looked up inside the header, not from the
		// activity.
		BottomNavigationView tabs = nav.getHeaderView(0).findViewById(R.id.nav_view);
		assertEquals(3, tabs.getMenu().size());

		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		// Without drawn frames the drawer never finishes sliding, and isDrawerOpen would still be
		// false.
		StartTest.settle(activity);
		assertTrue(drawer.isDrawerOpen(GravityCompat.START));
		// The first slide selects the run tab when none was chosen before.
		assertEquals(R.id.action_run_menu, tabs.getSelectedItemId());
		assertNotNull(nav.getMenu().findItem(R.id.action_run_configs));
		// The welcome page, once loaded, is a recent run too, and then the checked one.
		List<String> runs = recents(nav.getMenu());
		assertTrue(runs.contains("Hanoi"));
		SubMenu recent = nav.getMenu().findItem(R.id.nav_item_recent).getSubMenu();
		assertTrue(recent.getItem(0).isChecked());
		// The checked run is the one whose title is stored under checkedRun, so the first recent
		// entry must equal that setting.
		assertEquals(AppSettings.getString("checkedRun"), runs.get(0));

		// Switching tabs swaps the drawer menu. The file tab shows Open and lists the seeded file
		// by its name only, without its directory.
		tabs.setSelectedItemId(R.id.action_file_menu);
		assertNotNull(nav.getMenu().findItem(R.id.action_open));
		assertEquals(Arrays.asList("queens.pl"), recents(nav.getMenu()));

		// The help tab's recent entries are the two fixed guides, whatever was seeded.
		tabs.setSelectedItemId(R.id.action_help_menu);
		assertNotNull(nav.getMenu().findItem(R.id.action_about));
		assertEquals(Arrays.asList("User Guide", "Learn Prolog Now!"), recents(nav.getMenu()));
	}

	@Test
	public void settingsAndRunConfigurationsOpenTheirActivities()
	{
		MainActivity activity = start();
		NavigationView nav = activity.findViewById(R.id.nav_view);
		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		StartTest.settle(activity);

		// performIdentifierAction goes through the same handler as a tap. getNextStartedActivity
		// pops one intent per call, so each action must be read before the next one is performed.
		nav.getMenu().performIdentifierAction(R.id.action_settings, 0);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		nav.getMenu().performIdentifierAction(R.id.action_run_configs, 0);
		Intent runConfigs = shadowOf(activity).getNextStartedActivity();
		assertEquals(RunConfigsActivity.class.getName(), runConfigs.getComponent().getClassName());
		StartTest.settle(activity);
		// After the run configurations item the drawer is closed, which only shows once frames
		// have been drawn again.
		assertTrue(!drawer.isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void openSourcePicksAFileAndShowsItsPage() throws Exception
	{
		// All-files access granted (Robolectric has no storage volume of its own).
		ShadowEnvironment.addExternalDir("storage");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
		// Runs AsyncTask work inline on the calling thread, so any such task the activity starts
		// completes without a background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = start();
		File file = new File(activity.getFilesDir(), "hello.pl");
		// The file is written in the app's files directory and is later returned to the activity
		// as a file URI in the picker's result.
		Files.write(file.toPath(), "hello :- write(hi).\n".getBytes(StandardCharsets.UTF_8));
		NavigationView nav = activity.findViewById(R.id.nav_view);
		BottomNavigationView tabs = nav.getHeaderView(0).findViewById(R.id.nav_view);
		tabs.setSelectedItemId(R.id.action_file_menu);
		nav.getMenu().performIdentifierAction(R.id.action_open, 0);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

		// receiveResult matches the result to the picker request by its intent, as if the user had
		// chosen the file.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ViewManager pages = activity.findViewById(R.id.view_manager);
		// Opening the page finishes on other threads, so this loop polls. Each round sleeps 20 ms
		// of real time and advances the looper 100 ms, for up to 500 rounds (about 10 s of real
		// time), before the assertion below fails.
		for (int i = 0; i < 500 && !(pages.getCurrentModelView() instanceof SourceView); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(pages.getCurrentModelView() instanceof SourceView);
		// The opened page's name becomes the activity title, and its full path is remembered under
		// checkedSource.
		assertEquals(file.getName(), activity.getTitle().toString());
		assertEquals(file.getPath(), AppSettings.getString("checkedSource"));
	}

	@Test
	public void feedbackBuildsItsMailIntent()
	{
		MainActivity activity = start();
		// The action is passed as a JSON object whose action field names it. Its effect is checked
		// only through the intent it starts.
		activity.handleMenuAction("{\"action\":\"send-feedback\"}");
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The rfc822 type marks the shared content as a mail message. The recipient travels as the
		// first element of the EXTRA_EMAIL array and the subject as the EXTRA_SUBJECT string.
		assertEquals("message/rfc822", mail.getType());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(activity.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
