/*
 * Collects text chunks until one ends in a newline, then returns all of the collected text at
 * once. feed returns null while the line is still incomplete.
 */
package app.common;

public class LineBuffer 
{
	private final StringBuilder buffer = new StringBuilder();
	
	public static boolean endsWithChar(String data, char c)
	{
		int length = data.length();
		return length > 0 && data.charAt(length - 1) == c;
	}
	
	public String feed(String data)
	{
		String outData;
		if (endsWithChar(data, '\n'))
		{
			// A chunk that ends in a newline while nothing is buffered is returned as it is. For
			// example, feed("ab") returns null, and then feed("c\n") returns "abc\n".
			if (buffer.length() == 0)
				return data;
			
			buffer.append(data);
			outData = buffer.toString();
			buffer.setLength(0);
		}
		else
		{
			outData = null;
			buffer.append(data);
		}
		return outData;
	}
}
