package ui.span;

import android.text.style.UnderlineSpan;

/**
 * Helper class to facilitate the indentification of highlight spans.
 * 
 * @see HighlightSpan
 */
public class UnderlineHighlightSpan extends UnderlineSpan implements HighlightSpan {
	
}
