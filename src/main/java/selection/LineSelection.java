package selection;

/**
 * A selection on a line of a file. Line is 0-based; kind 0 is a plain text selection.
 */
public interface LineSelection extends SelectionEvent
{
	String getFile();
	
	int getLine();
	
	int getKind();
}
