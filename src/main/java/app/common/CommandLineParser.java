/*
 * Splits a command-line string into arguments with a six-state scanner. Double quotes allow
 * backslash escapes, single quotes take their content literally, and a bare backslash takes the
 * next character as it is.
 */
package app.common;

import java.util.ArrayList;
import java.util.List;

public class CommandLineParser
{
	public static String[] splitArguments(String input)
	{
		return parseArguments(input);
	}			
	
	public static String[] parseArguments(String input)
	{
		if (input == null)
			input = "";
		
		char[] chars = input.trim().toCharArray();
		
		StringBuilder arg = new StringBuilder();
		List<String> args = new ArrayList<String>();
		// The states are: 0 between arguments, 1 inside double quotes, 2 after a backslash inside
		// double quotes, 3 after a bare backslash, 4 inside single quotes, and 5 inside an
		// unquoted argument.
		int state = 0;
		
		for (int i = 0; i < chars.length; i++) 
		{
			char c = chars[i];			
			switch (state)
			{
			case 0:
				if (Character.isWhitespace(c))
					break;
				
				if (c == '"')
				{
					state = 1;
					break;
				}
				else if (c == '\'')
				{
					state = 4;
					break;
				}
				else if (c == '\\')
				{
					state = 3;
					break;
				}
				
				state = 5;
				arg.append(c);
				break;
				
			case 1:
				if (c == '"')
					state = 5;
				else if (c == '\\')
					state = 2;
				else
					arg.append(c);
				break;
				
			// Only \", \\ and \n are escapes. Any other pair keeps its backslash, so the
			// characters \t inside quotes stay as a backslash followed by t.
			case 2:
				if (c == '"' || c == '\\')
					arg.append(c);
				else if (c == 'n')
					arg.append("\n");
				else
				{
					arg.append('\\');
					arg.append(c);
				}
				
				state = 1;
				break;
				
			case 3:
				state = 5;
				arg.append(c);
				break;
				
			case 4:
				if (c == '\'')
					state = 5;
				else
					arg.append(c);
				break;
				
			case 5:
				if (Character.isWhitespace(c))
				{
					String s = arg.toString();
					arg = new StringBuilder();
					args.add(s);
					state = 0;
				}
				else if (c == '"')
					state = 1;
				else if (c == '\'')
					state = 4;
				else if (c == '\\')
					state = 3;
				else
					arg.append(c);
				break;
			}
		}
		
		// Flushes the last argument, which also covers input that ends inside quotes. For example,
		// ab "c d gives ["ab", "c d"], and a "" gives ["a", ""].
		if (state != 0)
			args.add(arg.toString());
		
		return args.toArray(new String[0]);			
	}	
}
