/*
 * Keeps the file name text that DiagnosticParser read from a message line.
 */
package app.diagnostic;

/**
 * The file_name/1 attribute.
 */
public class FileNameEntry
{
	private final String value;
	
	public FileNameEntry(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return value;
	}
}
