package app.diagnostic;

import java.util.Map;

/**
 * One message line of a Prolog process or load, parsed by DiagnosticParser. Attributes are keyed
 * by "name/arity" (file_name/1, line_number/1, char_start/1, char_end/1, task_begin/1, task_end/1,
 * element/3, region/2, replace/3). getLine() is -1 when the line was no message term.
 */
public class Diagnostic
{
	private final int severity, line;
	private final String message;
	private final Map<String, Object> attributes;
	
	public Diagnostic(int severity, String message, int line, Map<String, Object> attributes)
	{
		this.severity = severity;
		this.message = message;
		this.line = line;
		this.attributes = attributes;
	}
	
	/** Message level: 0 informational, 1 warning, 2 error. */
	public int getSeverity()
	{
		return severity;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public int getLine()
	{
		return line;
	}
	
	public boolean hasAttribute(String key)
	{
		return attributes.containsKey(key);
	}
	
	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}
	
	/** True when every key is present. */
	public boolean hasAttributes(String[] keys)
	{
		for (String key : keys)
			if (!attributes.containsKey(key))
				return false;
		return true;
	}
	
	/** A semantic colouring element rather than a problem. */
	public boolean isElement()
	{
		return attributes.containsKey("element/3");
	}
}
