package app.diagnostic;

/**
 * The region(Offset, Length) attribute, in characters of the analysed text.
 */
public class RegionEntry
{
	private final int offset, length;
	
	public RegionEntry(int offset, int length)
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
