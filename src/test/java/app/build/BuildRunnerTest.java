/*
 * Robolectric tests that register build tool configs for file extensions, write project files into
 * the activity's files directory and choose Build from the editor page. The first test checks the
 * order in which the builder's goal sees the files, the .ql outputs, the removal of an older file
 * with the same base name, the error stored for the file with a syntax error and the start of the
 * problems screen. The other two start a build, then stop and restart or recreate the activity,
 * and check that the outputs appear and the progress dialog is gone. Each waits by polling
 * ConfigTable.findByLocation for the folder.
 */
package app.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.problem.ProblemActivity;
import org.rennoro.xp.process.ConsoleRunTest;
import org.rennoro.xp.source.FileSource;
import org.rennoro.xp.source.SourceView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.common.ProgressDialogFragment;
import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;
import app.problems.Problem;
import app.problems.ProblemStore;
import components.AppComponents;
import prolog.PrologSystem;

/** Build of a project folder from the editor: files in rank order, their outputs and problems. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BuildRunnerTest
{
	@After
	public void removeLaunches() throws InterruptedException
	{
		// Closes any launches left open so that none carry over into the next test.
		ConsoleRunTest.closeAllLaunches();
	}

	/**
	 * Polls at most 600 times, sleeping 20 ms and advancing the main looper 100 ms each time,
	 * which is about 12 s of real sleep. On timeout it returns without failing, leaving the
	 * caller's asserts to fail.
	 */
	private static void waitForBuild(File dir) throws InterruptedException
	{
		for (int i = 0; i < 600 && ConfigTable.findByLocation(dir.getPath()) == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	@Test
	public void buildingAFolderMakesOutputsAndFilesProblems() throws Exception
	{
		// AsyncTask work runs at once on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The builder's goal appends each file it builds here, so the lines record the build
		// order.
		File log = File.createTempFile("order", ".txt");
		File builder = File.createTempFile("builder", ".pl");
		Files.write(builder.toPath(), ("build(F, Log) :- msg(informational, [task_begin(build), file_name(F)]),\n"
			+ "  open(Log, append, L), writeq(L, F), nl(L), close(L),\n"
			+ "  open(F, read, S), catch(read_all(S), error(syntax_error(M), _), bad(F, M)), close(S),\n"
			+ "  file_name_extension(B, _, F), file_name_extension(B, ql, Q), open(Q, write, O), close(O),\n"
			+ "  msg(informational, [task_end(build), file_name(F)]).\n"
			+ "read_all(S) :- read(S, T), ( T == end_of_file -> true ; read_all(S) ).\n"
			+ "bad(F, M) :- msg(error, [file_name(F), line_number(1), message(M)]).\n"
			+ "msg(L, As) :- writeq(message(L, As)), nl.\n").getBytes());
		PrologSystem system = AppComponents.getInstance().getSystem();
		// Rank 10 builds before rank 9: ranks are numbers.
		for (String[] nameAndRank : new String[][] {{"'Build pl'", "[pl], 9"}, {"'Build gen'", "[gen], 10"}})
		{
			ProgramConfig config = ProgramConfig.fromTerm(system, system.newTerm("config(" + nameAndRank[0] + ", '"
				+ builder.getPath() + "', [category(tool), terminal(none), context(build, " + nameAndRank[1] + ")])"));
			// Both configs run the same builder and append to the same log, so the log shows the
			// combined order.
			config.setGoal("build(File, '" + log.getPath() + "')");
			ConfigTable.getInstance().insertEntry(config);
		}
		// The project is the files directory, where the editor opens plain paths.
		File dir = activity.getFilesDir();
		// a.pl is valid, b.pl has a syntax error and c.gen is handled by the gen config.
		File good = new File(dir, "a.pl"), bad = new File(dir, "b.pl"), gen = new File(dir, "c.gen");
		Files.write(good.toPath(), "p.\n".getBytes());
		Files.write(bad.toPath(), "q :- (.\n".getBytes());
		Files.write(gen.toPath(), "g.\n".getBytes());
		// c.pl is an older version of c.gen, whose rank is higher
		File older = new File(dir, "c.pl");
		Files.write(older.toPath(), "g.\n".getBytes());
		// Opens a.pl in the editor, whose page offers the Build action.
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(good.getPath()), true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SourceView page = (SourceView) ((ViewManager) activity.findViewById(R.id.view_manager)).getCurrentModelView();

		page.onMenuItemSelected(R.id.action_build);
		waitForBuild(dir);

		assertNotNull(ConfigTable.findByLocation(dir.getPath()));
		// c.gen comes first (rank 10), then a.pl and b.pl. writeq quotes each path, hence the
		// added quotes.
		assertEquals(Arrays.asList("'" + gen + "'", "'" + good + "'", "'" + bad + "'"), Files.readAllLines(log.toPath()));
		assertFalse("the older version is removed", older.exists());
		assertTrue(new File(dir, "a.ql").exists());
		assertTrue(new File(dir, "c.ql").exists());
		// Problems are stored under the file's path and the task name "build"; severity 2 counts
		// as an error.
		Problem[] problems = ProblemStore.getByLocationAndTask(bad.getPath(), "build");
		int errors = 0;
		for (Problem problem : problems)
			if (problem.getSeverity() == 2)
				errors++;
		assertEquals(1, errors);
		// a.pl's highest severity for the build task is 0.
		assertEquals(0, ProblemStore.getMaxSeverity(good.getPath(), "build"));
		// An error opens the problems list.
		assertEquals(ProblemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Starts a build of two files from the editor; the progress dialog shows while it runs. */
	private static File startBuild(ActivityController<MainActivity> controller) throws Exception
	{
		// Called for each controller after setup, so AsyncTask work runs inline and pending
		// main-looper work is done before the files are written.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		File builder = File.createTempFile("builder", ".pl");
		// This builder only writes an empty .ql next to each file, so the outcome depends on the
		// build finishing, not on the file contents.
		Files.write(builder.toPath(), ("build(F) :- file_name_extension(B, _, F), file_name_extension(B, ql, Q),\n"
			+ "  open(Q, write, O), close(O).\n").getBytes());
		PrologSystem system = AppComponents.getInstance().getSystem();
		ProgramConfig config = ProgramConfig.fromTerm(system, system.newTerm("config('Build pl', '" + builder.getPath()
			+ "', [category(tool), terminal(none), context(build, [pl], 9)])"));
		config.setGoal("build(File)");
		ConfigTable.getInstance().insertEntry(config);
		File dir = controller.get().getFilesDir();
		File first = new File(dir, "a.pl");
		Files.write(first.toPath(), "p.\n".getBytes());
		// Two files, so assertBuilt can expect both a.ql and b.ql.
		Files.write(new File(dir, "b.pl").toPath(), "q.\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(controller.get(), new FileSource(first.getPath()), true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((SourceView) ((ViewManager) controller.get().findViewById(R.id.view_manager)).getCurrentModelView())
			.onMenuItemSelected(R.id.action_build);
		// The folder is what waitForBuild polls for.
		return dir;
	}

	/** The build's result and outputs are there, and its dialog is gone from the screen. */
	private static void assertBuilt(ActivityController<MainActivity> controller, File dir)
	{
		assertNotNull(ConfigTable.findByLocation(dir.getPath()));
		assertTrue(new File(dir, "a.ql").exists());
		assertTrue(new File(dir, "b.ql").exists());
		// Idling runs any pending dialog dismissal before the fragments are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProgressDialogFragment));
	}

	@Test
	public void aBuildGoesOnWhenTheScreenIsLeft() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		File dir = startBuild(controller);
		// The activity goes to the background while the build runs.
		controller.pause().stop();
		waitForBuild(dir);
		// The activity comes back only after the build has finished.
		controller.start().resume();
		assertBuilt(controller, dir);
	}

	@Test
	public void aBuildGoesOnWhenTheDeviceTurns() throws Exception
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		File dir = startBuild(controller);
		// recreate replaces the activity as on a configuration change; assertBuilt then reads the
		// controller's current activity.
		controller.recreate();
		waitForBuild(dir);
		assertBuilt(controller, dir);
	}
}
