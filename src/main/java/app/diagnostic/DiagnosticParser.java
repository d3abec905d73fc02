package app.diagnostic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import prolog.PrologConstants;
import prolog.PrologFunctor;
import prolog.PrologSystem;
import prolog.PrologTerm;

/**
 * Turns a message line, message(Level, [Attribute, ...]), into a Diagnostic with the system's
 * reader. No goal is run. A line that is no such term gives a Diagnostic with line -1.
 */
public class DiagnosticParser
{
	private static final DiagnosticParser instance = new DiagnosticParser();
	
	public static DiagnosticParser getInstance()
	{
		return instance;
	}
	
	public Diagnostic parse(PrologSystem system, String text)
	{
		Map<String, Object> attributes = new HashMap<>();
		PrologTerm term = text.trim().isEmpty() ? null : system.newTerm(text);
		
		if (term == null || !term.isValid() || !term.hasFunctor("message", 2))
			return new Diagnostic(0, text, -1, attributes);
		
		int severity = Math.max(0, Arrays.asList(PrologConstants.messageLevelNames).indexOf(atomName(term.getArg(1))));
		String message = null;
		StringBuilder body = new StringBuilder();
		
		// isList() tells a list cell, isCompound() a compound, isAtom() an atom, isInteger() an integer
		// (the names PrologTerm gives them, as ContextSpec reads them).
		for (PrologTerm list = term.getArg(2); list.isList(); list = list.getArg(2))
		{
			PrologTerm item = list.getArg(1);
			if (!item.isCompound())
				continue;
			body.append(body.length() > 0 ? ", " : "").append(item.toString());
			PrologFunctor functor = item.getFunctor();
			String key = functor.getName() + "/" + functor.getArity();
			
			switch (key)
			{
				case "message/1":
					message = atomName(item.getArg(1));
					break;
				case "file_name/1":
					attributes.put(key, new FileNameEntry(atomName(item.getArg(1))));
					break;
				case "line_number/1":
				case "char_start/1":
				case "char_end/1":
					attributes.put(key, new IntEntry(intValue(item.getArg(1))));
					break;
				case "task_begin/1":
					attributes.put(key, new TaskBeginEntry(atomName(item.getArg(1))));
					break;
				case "task_end/1":
					attributes.put(key, new TaskEndEntry(atomName(item.getArg(1))));
					break;
				case "element/3":
					attributes.put(key, new ElementEntry(atomName(item.getArg(2)), item.getArg(3).getText()));
					break;
				case "region/2":
					attributes.put(key, new RegionEntry(intValue(item.getArg(1)), intValue(item.getArg(2))));
					break;
				case "replace/3":
					attributes.put(key, new ReplaceEntry(intValue(item.getArg(1)), intValue(item.getArg(2)),
						atomName(item.getArg(3))));
					break;
			}
		}
		
		// Without a message/1 text the attributes are the message, e.g. "task_begin(load), ...".
		if (message == null)
			message = body.toString();
		Object line = attributes.get("line_number/1");
		return new Diagnostic(severity, message, line != null ? ((IntEntry) line).getValue() : 0, attributes);
	}
	
	private static int intValue(PrologTerm term)
	{
		return term.isInteger() ? term.getInt() : -1;
	}
	
	/** The name of an atom, else the term's plain text. */
	private static String atomName(PrologTerm term)
	{
		return term.isAtom() ? term.getFunctor().getName() : term.toString();
	}
}
