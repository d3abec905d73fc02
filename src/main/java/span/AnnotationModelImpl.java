package span;

import android.text.Spannable;
import android.text.Spanned;

/**
 * Keeps annotation spans on a Spannable. Spans are exclusive at both ends, so deleting the whole
 * marked text drops the span.
 */
public class AnnotationModelImpl implements AnnotationModel
{
	private final Spannable text;
	
	public AnnotationModelImpl(Spannable text)
	{
		this.text = text;
	}
	
	@Override
	public <T> T[] getAllAnnotations(Class<T> type)
	{
		return text.getSpans(0, text.length(), type);
	}
	
	@Override
	public <T> T[] getAnnotations(int start, int end, Class<T> type)
	{
		return text.getSpans(start, end, type);
	}
	
	@Override
	public void addSpan(AnnotationSpan span, int start, int end)
	{
		text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	
	@Override
	public void addRange(AnnotationSpan span, AnnotationRange range)
	{
		addSpan(span, range.getOffset(), range.getOffset() + range.getLength());
	}
	
	@Override
	public void remove(AnnotationSpan span)
	{
		text.removeSpan(span);
	}
	
	@Override
	public int getStart(AnnotationSpan span)
	{
		return text.getSpanStart(span);
	}
}
