/*
 * Queries a text's annotation spans by type, over all of it or part of it, adds spans by end
 * points or by range, removes them and finds their start.
 */
package span;

/**
 * The annotation spans of a text.
 */
public interface AnnotationModel
{
	<T> T[] getAllAnnotations(Class<T> type);
	
	<T> T[] getAnnotations(int start, int end, Class<T> type);
	
	void addSpan(AnnotationSpan span, int start, int end);
	
	void addRange(AnnotationSpan span, AnnotationRange range);
	
	void remove(AnnotationSpan span);
	
	int getStart(AnnotationSpan span);
}
