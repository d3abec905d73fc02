/*
 * Gutter span for a breakpoint line, with a fixed message and severity -1. Its icon's alpha
 * follows the held annotation's enabled flag and is read again on each getIcon call, so swapping
 * the annotation through setAnnotation changes the icon without replacing the span.
 */
package span;

import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import breakpoints.Annotation;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.App;

/**
 * A breakpoint on a line; its icon is dimmed while the breakpoint is disabled.
 */
public class BreakpointSpan extends AnnotationSpan
{
	private Annotation annotation;
	
	public BreakpointSpan(Annotation annotation)
	{
		this.annotation = annotation;
	}
	
	public Annotation getAnnotation()
	{
		return annotation;
	}
	
	public void setAnnotation(Annotation annotation)
	{
		this.annotation = annotation;
	}
	
	@Override
	public Drawable getIcon()
	{
		// mutate() gives this drawable its own state, so the alpha set next does not change other
		// drawables loaded from the same resource.
		Drawable icon = AppCompatResources.getDrawable(App.getAppContext(), R.drawable.debug_breakpoint).mutate();
		// Alpha 115 out of 255 dims a disabled breakpoint.
		icon.setAlpha(annotation.isEnabled() ? 255 : 115);
		return icon;
	}
	
	@Override
	public String getMessage()
	{
		return App.getAppContext().getString(R.string.breakpoint);
	}
	
	@Override
	public int getSeverity()
	{
		return -1;
	}
}
