package app.diagnostic;

/**
 * The replace(Offset, Length, Text) attribute: a tool's edit of the text.
 */
public class ReplaceEntry extends RegionEntry
{
	private final String text;
	
	public ReplaceEntry(int offset, int length, String text)
	{
		super(offset, length);
		this.text = text;
	}
	
	public String getText()
	{
		return text;
	}
}
