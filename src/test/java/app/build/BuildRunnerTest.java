package app.build;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.problem.ProblemActivity;
import org.rennoro.xp.source.FileSource;
import org.rennoro.xp.source.SourceView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
	@Test
	public void buildingAFolderMakesOutputsAndFilesProblems() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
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
		PrologSystem system = AppComponents.getInstance().getPrologSystem();
		// Rank 10 builds before rank 9: ranks are numbers.
		for (String[] nameAndRank : new String[][] {{"'Build pl'", "[pl], 9"}, {"'Build gen'", "[gen], 10"}})
		{
			ProgramConfig config = ProgramConfig.fromTerm(system, system.newTerm("config(" + nameAndRank[0] + ", '"
				+ builder.getPath() + "', [category(tool), terminal(none), context(build, " + nameAndRank[1] + ")])"));
			config.setGoal("build(File, '" + log.getPath() + "')");
			ConfigTable.getInstance().updateEntry(config);
		}
		// The project is the files directory, where the editor opens plain paths.
		File dir = activity.getFilesDir();
		File good = new File(dir, "a.pl"), bad = new File(dir, "b.pl"), gen = new File(dir, "c.gen");
		Files.write(good.toPath(), "p.\n".getBytes());
		Files.write(bad.toPath(), "q :- (.\n".getBytes());
		Files.write(gen.toPath(), "g.\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(good.getPath()), true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SourceView page = (SourceView) ((ViewManager) activity.findViewById(R.id.view_manager)).getCurrentModelView();

		page.onMenuItemSelected(R.id.action_build);
		for (int i = 0; i < 600 && ConfigTable.findByLocation(dir.getPath()) == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		assertNotNull(ConfigTable.findByLocation(dir.getPath()));
		assertEquals(Arrays.asList("'" + gen + "'", "'" + good + "'", "'" + bad + "'"), Files.readAllLines(log.toPath()));
		assertTrue(new File(dir, "a.ql").exists());
		assertTrue(new File(dir, "c.ql").exists());
		Problem[] problems = ProblemStore.getByLocationAndTask(bad.getPath(), "build");
		int errors = 0;
		for (Problem problem : problems)
			if (problem.getSeverity() == 2)
				errors++;
		assertEquals(1, errors);
		assertEquals(0, ProblemStore.getMaxSeverity(good.getPath(), "build"));
		// An error opens the problems list.
		assertEquals(ProblemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
