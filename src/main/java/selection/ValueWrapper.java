package selection;

/**
 * A selected value; its text is the value's.
 */
public class ValueWrapper implements DescribedSelection
{
	private final Object value;
	
	public ValueWrapper(Object value)
	{
		this.value = value;
	}
	
	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
