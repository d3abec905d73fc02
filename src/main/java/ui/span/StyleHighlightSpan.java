/*
 * A typeface style span marked as a highlight, so it can be removed by type.
 */
package ui.span;

import android.text.style.StyleSpan;

public class StyleHighlightSpan extends StyleSpan implements HighlightSpan {

	/**
	 * Creates a new instance.
	 */
	public StyleHighlightSpan(int style) {
		super(style);
	}
}
