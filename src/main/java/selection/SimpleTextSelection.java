/*
 * Holds a file name, an offset and a length that are fixed at construction. The selection ends at
 * offset plus length, so offset 4 with length 3 ends at 7.
 */
package selection;

public class SimpleTextSelection implements TextSelection
{
	private final String fileName;
	private final int offset, length;
	
	public SimpleTextSelection(String fileName, int offset, int length)
	{
		this.fileName = fileName;
		this.offset = offset;
		this.length = length;
	}
	
	@Override
	public String getFileName()
	{
		return fileName;
	}
	
	@Override
	public int getOffset()
	{
		return offset;
	}
	
	@Override
	public int getLength()
	{
		return length;
	}
}
