/*
 * Tests the SourceEditor buffer on its own. It covers the undo and redo history, how typed runs
 * are grouped into steps, newlines from batch edits, saving through an AsyncTask, and how load
 * problems become ProblemSpan marks with a status icon on a SourceViewPanel. Most tests use
 * watched buffers so that their edits are recorded.
 */
package org.rennoro.xp.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.diagnostic.Diagnostic;
import app.diagnostic.IntEntry;
import app.problems.Problem;
import span.ProblemSpan;

/** The editor's buffer: undo and redo, save, and the problem marks with the page's status icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SourceEditorTest
{
	/** A buffer that hears its own edits, as it does once it is the text of a SourceEdit. */
	static SourceEditor watched(String text)
	{
		SourceEditor editor = new SourceEditor(text);
		// An inclusive span from 0 to the end keeps covering the text as it grows, so every later
		// edit is heard.
		editor.setSpan(editor, 0, editor.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return editor;
	}

	@Test
	public void undoAndRedoStepThroughEdits()
	{
		SourceEditor editor = watched("");
		editor.append("foo.");
		editor.replace(0, 3, "bar");
		// Worked case: the append and the replace are two steps, foo. and then bar. Two undos
		// return to the empty text and clear modified, and two redos give bar. again.
		assertTrue(editor.isModified());

		editor.handleMenuItem(R.id.action_undo);
		assertEquals("foo.", editor.toString());
		editor.handleMenuItem(R.id.action_undo);
		assertEquals("", editor.toString());
		assertFalse(editor.isModified());

		editor.handleMenuItem(R.id.action_redo);
		editor.handleMenuItem(R.id.action_redo);
		assertEquals("bar.", editor.toString());
		assertTrue(editor.isModified());

		// Typing a run and then backspacing over it are one step each.
		editor = watched("");
		for (String c : new String[] {"a", "b", "c"}) editor.append(c);
		// The three single-character appends form one step and the three backspaces form another,
		// so one undo brings back abc.
		for (int end = 3; end > 0; end--) editor.delete(end - 1, end);
		editor.handleMenuItem(R.id.action_undo);
		assertEquals("abc", editor.toString());
	}

	@Test
	public void aNewlineFromABatchIsNotIndented()
	{
		SourceEditor editor = watched("a :-");
		// A newline inserted between beginEdit and endBatch is kept as it is, with no indentation
		// after the :-.
		editor.beginEdit(1);
		editor.replaceRange(4, 4, "\n");
		editor.endBatch();
		assertEquals("a :-\n", editor.toString());
	}

	@Test
	public void saveWritesTheTextAndClearsModified() throws Exception
	{
		// Runs the save's background work inline, so idling the main looper finishes it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		File file = File.createTempFile("save", ".pl");
		SourceEditor editor = watched("");
		editor.append("a.\n");

		editor.save(activity, file.getPath());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("a.\n", new String(Files.readAllBytes(file.toPath())));
		assertFalse(editor.isModified());
		// Saving also records the path as the editor's file.
		assertEquals(file.getPath(), editor.getFilePath());
	}

	/**
	 * Builds a load problem for /a.pl at a line. char_start/1 is added only for a non-negative
	 * start, so -1 gives a problem known by its line only.
	 */
	static Problem problem(int severity, int line, int charStart)
	{
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("line_number/1", new IntEntry(line));
		if (charStart >= 0)
			attributes.put("char_start/1", new IntEntry(charStart));
		return new Problem("/a.pl", "load", new Diagnostic(severity, "m" + line, line, attributes));
	}

	@Test
	public void problemsMarkTheirLinesAndTheStatusShowsTheWorst()
	{
		SourceEditor editor = new SourceEditor("a.\nb :-\n  c(X).");
		// A wide static layout maps offsets to lines for placing the marks.
		Layout layout = StaticLayout.Builder.obtain(editor, 0, editor.length(), new TextPaint(), 1000).build();
		SourceViewPanel page = new SourceViewPanel(editor);

		// The error gives line 1 but starts on line 3 and has no end: it ends with line 3.
		editor.showProblems("load", new Problem[] {problem(1, 1, -1), problem(2, 1, 10)}, layout);
		ProblemSpan[] spans = editor.getSpans(0, editor.length(), ProblemSpan.class);
		assertEquals(2, spans.length);
		assertEquals(R.drawable.error_red, page.getStatusIcon());
		// The error mark is chosen by its severity, not by its position in the array.
		ProblemSpan error = spans[0].getSeverity() == 2 ? spans[0] : spans[1];
		assertEquals(10, editor.getSpanStart(error));
		assertEquals(editor.length(), editor.getSpanEnd(error));

		// An empty problem array for the same load source removes its marks and resets the status
		// icon to 0.
		editor.showProblems("load", new Problem[0], layout);
		assertEquals(0, editor.getSpans(0, editor.length(), ProblemSpan.class).length);
		assertEquals(0, page.getStatusIcon());
	}
}
