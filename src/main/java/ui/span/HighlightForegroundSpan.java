package ui.span;

import android.text.style.ForegroundColorSpan;

/**
 * Helper class to facilitate the indentification of highlight spans.
 * 
 * @see HighlightSpan
 */
public class HighlightForegroundSpan extends ForegroundColorSpan implements HighlightSpan {

	/**
	 * Implementing HighlightSpan lets removal find this span by type.
	 */
	public HighlightForegroundSpan(int color) {
		super(color);
	}
}
