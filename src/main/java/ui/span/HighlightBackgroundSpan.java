package ui.span;

import android.text.style.BackgroundColorSpan;

/**
 * Helper class to facilitate the indentification of highlight spans.
 * @see HighlightSpan
 */
public class HighlightBackgroundSpan extends BackgroundColorSpan implements HighlightSpan {

	/**
	 * Implementing HighlightSpan lets removal find this span by type.
	 */
	public HighlightBackgroundSpan(int color) {
		super(color);
	}
}
