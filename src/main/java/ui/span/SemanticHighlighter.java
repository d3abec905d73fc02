/*
 * Collects highlight requests from engine diagnostics and, on close, turns them into style,
 * underline and color spans on the editor text. handle only buffers ranges, so the text changes
 * only when close runs. Every span added implements HighlightSpan, which lets a "normal" style
 * request strip earlier highlights by type.
 */
package ui.span;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.ArrayList;

import app.diagnostic.Diagnostic;
import app.diagnostic.DiagnosticHandler;
import app.diagnostic.ElementEntry;
import app.diagnostic.RegionEntry;

import settings.AppSettings;

public class SemanticHighlighter implements DiagnosticHandler {

	/**
	 * Order matters: index 0 names the element child and index 1 the region child, as read by
	 * handle.
	 */
	private static final String[] REGION_TAGS = {"element/3" , "region/2"};

	private final Spannable text;
	private final boolean enabled;
	private final ArrayList<HighlightRange> ranges = new ArrayList<HighlightRange>();
	
	/**
	 * Creates a new instance.
	 */
	public SemanticHighlighter(Spannable text) {
		super();
		this.text = text;
		// Read once at construction, so a changed preference applies only to a new instance.
		enabled = AppSettings.getBoolean("pref_semantic_highlighting", true);
	}

	private void removeSpans(int begin, int end, Class<?> clazz) {
		try {
			Object[] spans = text.getSpans(begin, end, clazz);
			for (Object span : spans) {
				text.removeSpan(span);
			}
		} catch (IndexOutOfBoundsException e) {
		}
	}
	
	/**
	 * Tries to attach a span object to a given range.
	 * 
	 * @param what the span object
	 * @param begin the range begin
	 * @param end the range end
	 * @param flags the span flags
	 * @see Spanned
	 */
	private void applySpan(Object what, int begin, int end, int flags) {
		// Offsets outside the current text are skipped silently, so one bad range does not stop
		// close from applying the rest.
		try {
			text.setSpan(what, begin, end, flags);
		} catch (IndexOutOfBoundsException iobEx) {
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see app.diagnostic.DiagnosticHandler#handle(app.diagnostic.Diagnostic)
	 */
	@Override
	public boolean handle(Diagnostic diagnostic) {
		// Returns false for anything not taken, so the caller can offer the diagnostic to the next
		// handler.
		if (enabled && diagnostic.isElement()) {
			if (diagnostic.hasAttributes(REGION_TAGS)) {
				ElementEntry element = (ElementEntry) diagnostic.getAttribute(REGION_TAGS[0]);
				RegionEntry region = (RegionEntry)diagnostic.getAttribute(REGION_TAGS[1]);
				int start = region.getOffset();
				// Region gives offset and length: offset 10 with length 4 covers 10 up to 14.
				int end = start + region.getLength();
				HighlightRange range = new HighlightRange(element.getKind(), element.getValue(), start, end);
				ranges.add(range);
				return true;
			}	
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see app.diagnostic.DiagnosticHandler#close()
	 */
	@Override
	public int close() {
		for (HighlightRange range : ranges) {
			CharacterStyle span = null;
			// A "normal" style removes existing highlight spans in the range instead of adding
			// one; an unknown style value falls back to a NORMAL style span.
			if (range.kind.equals("style")) {
				if (range.value.equals("normal")) {
					removeSpans(range.start, range.end, HighlightSpan.class);
					continue;
				} else if (range.value.equals("bold")) {
					span = new StyleHighlightSpan(Typeface.BOLD);
				} else if (range.value.equals("italic")) {
					span = new StyleHighlightSpan(Typeface.ITALIC);
				} else if (range.value.equals("bold_italic")) {
					span = new StyleHighlightSpan(Typeface.BOLD_ITALIC);
				} else if (range.value.equals("underline")) {
					span = new UnderlineHighlightSpan();
				} else {
					span = new StyleHighlightSpan(Typeface.NORMAL);
				}
			} else if (range.kind.equals("color")) {
				// A color value may set a background, a foreground or both; a missing or
				// unparsable foreground skips only the foreground span.
				Integer bg = range.parseBackgroundColor();
				if (bg != null) {
					applySpan(new HighlightBackgroundSpan(bg), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				Integer fg = range.parseForegroundColor();
				if (fg == null) {
					continue;
				}
				span =  new HighlightForegroundSpan(fg);
			} else {
				continue;
			}
			applySpan(span, range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Cleared after applying so the next pass starts empty.
		ranges.clear();
		return 0;
	}
}
