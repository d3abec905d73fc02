package app.diagnostic;

/**
 * An integer attribute: char_start/1, char_end/1, line_number/1.
 */
public class IntEntry
{
	private final int value;
	
	public IntEntry(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}
}
