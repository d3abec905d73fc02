package ui.span;

import android.text.NoCopySpan;

/**
 * <code>HighlightSpan</code> is the super interface for all span objects
 * involved in highlighting text.
 */
public interface HighlightSpan extends NoCopySpan {

}
