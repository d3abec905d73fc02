package selection;

/**
 * A text selection in a file, as offset and length.
 */
public interface TextSelection extends SelectionEvent
{
	String getFileName();
	
	int getOffset();
	
	int getLength();
}
