package ui.span;

public class StyleHighlightSpan extends StyleSpanBase implements HighlightSpan {

	/**
	 * Creates a new instance.
	 */
	public StyleHighlightSpan(int style) {
		// Implementing HighlightSpan lets removal find this span by type.
		super(style);
	}
}
