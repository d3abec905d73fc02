/*
 * Robolectric test of one ScriptPresenter analysis run over a SourceEditor. It reports four
 * diagnostics in order (task begin, a style element, an error, task end), then detaches and idles
 * the looper. It then checks that the element became one bold span over the first three
 * characters, and that the store holds three problems for the task's file and name.
 */
package ui.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.source.SourceEditor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.diagnostic.Diagnostic;
import app.diagnostic.ElementEntry;
import app.diagnostic.FileNameEntry;
import app.diagnostic.IntEntry;
import app.diagnostic.RegionEntry;
import app.diagnostic.TaskBeginEntry;
import app.diagnostic.TaskEndEntry;
import app.problems.Problem;
import app.problems.ProblemStore;
import ui.span.StyleHighlightSpan;

/**
 * One live analysis of an open file: its problems go to the store, and its colouring elements,
 * also those inside the task, to the text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScriptPresenterTest
{
	static Diagnostic diagnostic(int severity, Object... keysAndEntries)
	{
		Map<String, Object> attributes = new HashMap<>();
		for (int i = 0; i < keysAndEntries.length; i += 2)
			attributes.put((String) keysAndEntries[i], keysAndEntries[i + 1]);
		return new Diagnostic(severity, "m", 0, attributes);
	}

	@Test
	public void problemsAreStoredAndElementsColourTheText()
	{
		SourceEditor editor = new SourceEditor("foo(X) :- bar.");
		ScriptPresenter presenter = new ScriptPresenter(RuntimeEnvironment.getApplication(), editor, null, true);

		presenter.report(diagnostic(0, "task_begin/1", new TaskBeginEntry("check"), "file_name/1", new FileNameEntry("/a.pl")));
		presenter.report(diagnostic(0, "element/3", new ElementEntry("style", "bold"), "region/2", new RegionEntry(0, 3)));
		// This error names no file. It is stored under /a.pl and check, so diagnostics reported
		// inside a task take that task's file and name.
		presenter.report(diagnostic(2, "line_number/1", new IntEntry(1)));
		presenter.report(diagnostic(0, "task_end/1", new TaskEndEntry("check"), "file_name/1", new FileNameEntry("/a.pl")));
		// Detaching and then idling lets the posted span updates reach the editor before it is
		// inspected.
		presenter.onDetached(null);
		shadowOf(Looper.getMainLooper()).idle();

		StyleHighlightSpan[] spans = editor.getSpans(0, editor.length(), StyleHighlightSpan.class);
		assertEquals(1, spans.length);
		assertEquals(Typeface.BOLD, spans[0].getStyle());
		assertEquals(3, editor.getSpanEnd(spans[0]));

		Problem[] problems = ProblemStore.getByLocationAndTask("/a.pl", "check");
		int errors = 0;
		for (Problem problem : problems)
			if (problem.getSeverity() == 2)
				errors++;
		assertEquals(1, errors);
		assertEquals(3, problems.length); // task_begin, the error, task_end; not the element
	}
}
