package span;

import android.graphics.drawable.Drawable;
import android.text.NoCopySpan;

/**
 * A span the editor marks in its gutter: problems (severity 0..2), breakpoints and the debugger's
 * current line (negative severity). NoCopySpan keeps it out of undo snippets and pasted text.
 */
public abstract class AnnotationSpan implements NoCopySpan
{
	public abstract Drawable getIcon();
	
	public abstract String getMessage();
	
	public abstract int getSeverity();
}
