/*
 * Feeds toolbox solutions to a ReconcileHandler bound to a watched SourceEditor. It checks that
 * the replacements for this buffer are applied together as one undo step once the handler is
 * detached.
 */
package org.rennoro.xp.source;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.diagnostic.Diagnostic;
import app.diagnostic.FileNameEntry;
import app.diagnostic.ReplaceEntry;

/** A toolbox run: its replacements for this file change the buffer as one undo step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReconcileHandlerTest
{
	/**
	 * Builds a diagnostic with a replace/3 entry of offset, length and new text. A file_name/1
	 * entry is added only for a non-null file; a solution without one belongs to the editor's own
	 * buffer.
	 */
	static Diagnostic solution(String file, int offset, int length, String text)
	{
		Map<String, Object> attributes = new HashMap<>();
		if (file != null)
			attributes.put("file_name/1", new FileNameEntry(file));
		attributes.put("replace/3", new ReplaceEntry(offset, length, text));
		return new Diagnostic(0, "", 0, attributes);
	}

	@Test
	public void replacementsForThisFileAreOneUndoStep()
	{
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		SourceEditor editor = SourceEditorTest.watched("p(a).\np(b).\n");
		ReconcileHandler handler = new ReconcileHandler(activity, editor);

		// Worked case on p(a).\np(b).\n: offset 2, length 1 is the a, and offset 8, length 1 is
		// the b. Both offsets count in the unchanged text.
		handler.getDiagnosticSink().report(solution(null, 2, 1, "x"));
		handler.getDiagnosticSink().report(solution(null, 8, 1, "yy"));
		// A replacement meant for another file leaves this buffer alone.
		handler.getDiagnosticSink().report(solution("/other.pl", 0, 1, "Q"));
		// The edits land only after the handler is detached and the looper has run for a second,
		// so the buffer is read after both.
		handler.onDetached(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals("p(x).\np(yy).\n", editor.toString());
		editor.handleMenuItem(R.id.action_undo);
		assertEquals("p(a).\np(b).\n", editor.toString());
	}
}
