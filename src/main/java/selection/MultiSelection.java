package selection;

/**
 * The selection carried by a debugger control event: one element, or none when it is null.
 */
public class MultiSelection implements SelectionEvent
{
	private final Object first;
	
	public MultiSelection(Object first)
	{
		this.first = first;
	}
	
	public int size()
	{
		return first == null ? 0 : 1;
	}
	
	public Object getFirst()
	{
		return first;
	}
}
