/*
 * Holds one highlight request with its kind, value and text offsets, and parses colors from a
 * value of the form foreground-background.
 */
package ui.span;

import android.graphics.Color;

public class HighlightRange {

	public String kind;
	public String value;
	public int start;
	public int end;

	public HighlightRange(String kind, String value, int start, int end) {
		super();
		this.kind = kind;
		this.value = value;
		this.start = start;
		this.end = end;
	}

	public Integer parseBackgroundColor() {
		Integer bg = null;
		// Splits at the first '-': for "'red'-'blue'" the background part is "'blue'", and a value
		// with no '-' has no background.
		int index = value.indexOf('-');
		if (index >= 0) {
			bg = parseColor(value.substring(index + 1));
		}
		return bg;
	}
	
	public Integer parseForegroundColor() {
		int index = value.indexOf('-');
		String colorString = index >= 0? value.substring(0, index) : value;
		Integer fg = parseColor(colorString);
		return fg;
	}

	public Integer parseColor(String colorString) {
		if (colorString.isEmpty()) {
			return null;
		}
		try {
			// Drops the first and last characters before parsing, so "'red'" becomes "red"; an
			// unrecognized color yields null.
			colorString = colorString.substring(1, colorString.length() - 1);
			return Color.parseColor(colorString);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
