/*
 * Adds line numbers to a text selection. The lines are set after construction and stay 0 until
 * then. getLine reports only the start line.
 */
package selection;

/**
 * The editor's text selection with the 0-based lines of its ends.
 */
public class SelectionInfo extends SimpleTextSelection implements LineSelection
{
	private int startLine, endLine;
	
	public SelectionInfo(String fileName, int offset, int length)
	{
		super(fileName, offset, length);
	}
	
	public void setStartLine(int startLine)
	{
		this.startLine = startLine;
	}
	
	public void setEndLine(int endLine)
	{
		this.endLine = endLine;
	}
	
	@Override
	public String getFile()
	{
		return getFileName();
	}
	
	@Override
	public int getLine()
	{
		return startLine;
	}
	
	@Override
	public int getKind()
	{
		return 0;
	}
}
