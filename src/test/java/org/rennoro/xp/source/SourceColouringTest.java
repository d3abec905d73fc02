/*
 * Loads a one-line .pl text into a SourceEditor and checks the theme's token colours on a
 * variable, a string and a comment. It then checks that a newline typed after a clause ending in
 * :- indents the next line.
 */
package org.rennoro.xp.source;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.common.ThemeColors;

/** Opening a .pl file colours its variables, strings and comments; a newline after :- indents. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SourceColouringTest
{
	/**
	 * Returns the colour of the last foreground span that covers the offset, or 0 if no span
	 * covers it.
	 */
	static int colourAt(Spanned text, int offset)
	{
		ForegroundColorSpan[] spans = text.getSpans(offset, offset + 1, ForegroundColorSpan.class);
		return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
	}

	@Test
	public void loadColoursTokensAndNewlineIndents()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		String text = "p(X) :- q('s'). % c\n";
		SourceEditor editor = new SourceEditor(text);
		// The load reports its result code through the callback. The slot starts at -1, so a
		// callback that never runs fails the check for 0.
		int[] status = {-1};
		editor.load(activity, "/tmp/x.pl", result -> status[0] = result);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, status[0]);
		assertEquals(ThemeColors.resolveThemeColor(activity, R.attr.colorTokenVariable), colourAt(editor, text.indexOf('X')));
		assertEquals(ThemeColors.resolveThemeColor(activity, R.attr.colorTokenString), colourAt(editor, text.indexOf('s')));
		assertEquals(ThemeColors.resolveThemeColor(activity, R.attr.colorTokenComment), colourAt(editor, text.indexOf('c')));

		// Spanning the editor over itself lets it hear its own edits, which the newline
		// indentation needs. Worked case: after r :- the newline is followed by four spaces.
		editor.setSpan(editor, 0, editor.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		editor.append("r :-");
		editor.append("\n");
		assertEquals(text + "r :-\n    ", editor.toString());
	}
}
