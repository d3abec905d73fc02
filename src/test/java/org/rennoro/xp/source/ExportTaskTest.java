/*
 * Exports a built project with ExportTask and checks how the load messages are filed in the
 * ProblemStore. The AsyncTask executor is replaced so background work runs at once on the calling
 * thread, and a 'Build' tool config is registered first for the task to use. The project directory
 * holds a source file and a compiled file. Problems must be filed under the compiled file and none
 * under the directory.
 */
package org.rennoro.xp.source;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.problems.Problem;
import app.problems.ProblemStore;
import components.AppComponents;
import prolog.PrologSystem;

/** Export of a built project: its load messages become problems of the files they name. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ExportTaskTest
{
	@Test
	public void loadProblemsAreFiledUnderTheirFile() throws Exception
	{
		// With the background step run inline, the only wait needed is idling the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		PrologSystem system = AppComponents.getInstance().getSystem();
		ConfigTable.getInstance().insertEntry(ProgramConfig.fromTerm(system,
			system.newTerm("config('Build', 'build.pl', [category(tool), context(build, [pl], 1)])")));
		File dir = new File(activity.getFilesDir(), "project");
		dir.mkdirs();
		Files.write(new File(dir, "a.pl").toPath(), "p.\nq :- (.\n".getBytes());
		File compiled = new File(dir, "a.ql");
		Files.write(compiled.toPath(), "p.\nq :- (.\nr(X).\n".getBytes());

		new ExportTask(activity).execute(dir.getPath(), new File(dir, "out.ql").getPath());
		shadowOf(Looper.getMainLooper()).idle();

		Problem[] problems = ProblemStore.getByLocation(compiled.getPath());
		assertEquals(2, problems.length);
		// The first problem is the line-2 syntax error, with severity 2.
		assertEquals(2, problems[0].getSeverity());
		assertEquals(2, problems[0].getLineNumber());
		// the singleton warning knows its line only: no offset, so that it is marked there
		assertEquals(3, problems[1].getLineNumber());
		assertEquals(-1, problems[1].getCharStart());
		assertEquals(0, ProblemStore.getByLocation(dir.getPath()).length);
	}
}
