package span;

/**
 * A range of text given by offset and length.
 */
public class AnnotationRange
{
	private final int offset, length;
	
	public AnnotationRange(int offset, int length)
	{
		this.offset = offset;
		this.length = length;
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	public int getLength()
	{
		return length;
	}
}
