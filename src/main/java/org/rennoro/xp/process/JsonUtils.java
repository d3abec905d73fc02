/*
 * Converts between org.json values and Prolog terms and reads JSON fields without throwing. JSON
 * objects become {}/1 around a term built from Key=Value pairs, arrays become the term p.newTerm
 * builds from the element array, and booleans and null become @/1. termToJsonText goes the other
 * way and reads those bodies as Prolog lists. In both directions an unconvertible value at any
 * depth makes the whole result null. The opt helpers return null when a key is missing or holds
 * the wrong type.
 */
package org.rennoro.xp.process;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prolog.PrologSystem;
import prolog.PrologTerm;

public class JsonUtils
{
	/**
	 * Numbers are passed through their string text to newTerm, and strings become atoms. Any other
	 * type gives null, which fails the enclosing array or object.
	 */
	private static PrologTerm valueToTerm(PrologSystem p, Object value)
	{
		if (value instanceof Number)
			return p.newTerm(value.toString());
		else if (value instanceof String)
			return p.newTerm().makeAtom((String)value);
		else if (value instanceof Boolean)
		{
			// Booleans are wrapped as @(true) / @(false)
			PrologTerm b = p.newTerm(value.toString());
			return p.newTerm("@", new PrologTerm[] {b});
		}
		else if (value instanceof JSONObject)
			return objectToTerm(p, (JSONObject)value);
		else if (value instanceof JSONArray)
			return arrayToTerm(p, (JSONArray)value);
		else if (value == JSONObject.NULL)
		{
			// null is wrapped as @(null)
			PrologTerm n = p.newTerm("null");
			return p.newTerm("@", new PrologTerm[] {n});
		}
		else
			return null;
	}
	
	private static PrologTerm arrayToTerm(PrologSystem p, JSONArray array)
	{
		// One unconvertible element fails the whole array.
		PrologTerm[] args = new PrologTerm[array.length()];
		
		try {
			for(int i = 0; i < array.length(); i++)
			{
				Object o = array.get(i);
				PrologTerm c = valueToTerm(p, o);
				if (c == null)
					return null;
				else
					args[i] = c;
			}
		}
		catch (JSONException _x) {
			return null;
		}
		
		return p.newTerm(args);
	}
	
	/**
	 * Example: {"a":1} becomes {}(T), where T is built from the single argument a=1. Args are
	 * filled in the order keys() returns them.
	 */
	public static PrologTerm objectToTerm(PrologSystem p, JSONObject obj)
	{
		PrologTerm[] args = new PrologTerm[obj.length()];
		int i = 0;
		
		Iterator<String> keys = obj.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			try {
				Object value = obj.get(key);
				PrologTerm v = valueToTerm(p, value);
				if (v == null)
					return null;
				
				PrologTerm name = p.newTerm().makeAtom(key);
				args[i++] = p.newTerm("=", new PrologTerm[] {name, v});
			}
			catch (JSONException _x)
			{
				return null;
			}
		}
		
		PrologTerm a = p.newTerm(args);
		return p.newTerm("{}", new PrologTerm[] {a});
	}
	
	/**
	 * Returns null both when the key is absent, since get throws, and when the value is not an
	 * array.
	 */
	public static JSONArray optArray(JSONObject json, String key)
	{
		try
		{
			Object v = json.get(key);
			if (v instanceof JSONArray)
				return (JSONArray)v;
		}
		catch(JSONException _x)
		{}
		
		return null;
	}
	
	/**
	 * Null if either the category is not an object or its key is not an array.
	 */
	public static JSONArray optNestedArray(JSONObject json, String category, String key)
	{
		try
		{
			Object v = json.get(category);
			if (v instanceof JSONObject)
				return optArray((JSONObject)v, key);
		}
		catch(JSONException _x)
		{}
		
		return null;
	}
	
	/**
	 * Only a value held as Integer qualifies; one held as Long or Double gives null.
	 */
	public static Integer optInteger(JSONObject json, String key)
	{
		try
		{
			Object v = json.get(key);
			if (v instanceof Integer)
				return (Integer)v;
		}
		catch(JSONException _x)
		{}
		
		return null;
	}
	
	public static Integer optNestedInteger(JSONObject json, String category, String key)
	{
		try
		{
			Object v = json.get(category);
			if (v instanceof JSONObject)
				return optInteger((JSONObject)v, key);
		}
		catch(JSONException _x)
		{}
		
		return null;
	}
	
	public static String optString(JSONObject json, String key)
	{
		try
		{
			Object v = json.get(key);
			if (v instanceof String)
				return (String)v;
		}
		catch(JSONException _x)
		{}
		
		return null;
	}
	
	public static String optNestedString(JSONObject json, String category, String key)
	{
		try
		{
			Object v = json.get(category);
			if (v instanceof JSONObject)
				return optString((JSONObject)v, key);
		}
		catch(JSONException _x)
		{}
		
		return null;
	}
	
	/**
	 * Any element that is not an Integer makes the whole result null.
	 */
	public static int[] toIntArray(JSONArray json)
	{
		try
		{
			int[] intArray = new int[json.length()];
			for(int i = 0; i < json.length(); i++)
			{
				Object o = json.get(i);
				if (o instanceof Integer)
					intArray[i] = (Integer)o;
				else
					return null;
			}
			
			return intArray;
		}
		catch(Exception _x)
		{
			return null;
		}
	}
	
	public static String termToJsonText(PrologTerm value)
	{
		StringBuilder sb = new StringBuilder();
		// A failed conversion may leave partial text in sb; it is discarded and null returned.
		return appendTermJson(value, sb) ? sb.toString() : null;
	}
	
	/**
	 * List and object bodies are walked as isList() cells, with getArg(1) as head and getArg(2)
	 * as tail. The walk must end on an isNil() term, or the whole conversion fails.
	 */
	private static boolean appendTermJson(PrologTerm value, StringBuilder sb)
	{
		// Atoms become JSON strings of their text.
		if (value.isAtom())
		{
			sb.append('"');
			sb.append(escapeJson(value.toString()));
			sb.append('"');
			return true;
		}
		else if (value.isInteger())
		{
			sb.append(value.getLong());
			return true;
		}
		else if (value.isFloat())
		{
			sb.append(value.toDouble());
			return true;
		}
		else if (value.isList())
		{
			sb.append('[');
			boolean more = false;
			while(value.isList())
			{
				if (more)
					sb.append(',');
				if (!appendTermJson(value.getArg(1), sb))
					return false;
				value = value.getArg(2);
				more = true;
			}
			
			// If we ended with [] then we have a proper list
			if (value.isNil())
			{
				sb.append(']');
				return true;
			}
			else
				return false;
		}
		else if (value.hasFunctor("{}",1))
		{
			// The braces can contain a standard JSON object...
			value = value.getArg(1);
			if (!value.isList())
				return false;
			
			sb.append('{');
			boolean more = false;
			while(value.isList())
			{
				if (more)
					sb.append(',');
				
				PrologTerm eq = value.getArg(1);
				if (!eq.hasFunctor("=", 2))
					return false;
				
				PrologTerm n = eq.getArg(1);
				// Names must be atoms so that keys come out as JSON strings.
				if (!n.isAtom())
					return false;
				else if (!appendTermJson(n, sb))
					return false;
				
				sb.append(':');
				PrologTerm v = eq.getArg(2);
				if (!appendTermJson(v, sb))
					return false;
				
				value = value.getArg(2);
				more = true;
			}
			
			// If we ended with [] then we have a proper object
			if (value.isNil())
			{
				sb.append('}');
				return true;
			}
			else
				return false;
		}
		else if (value.hasFunctor("@", 1))
		{
			value = value.getArg(1);
			if (value.isAtomNamed("null"))
			{
				sb.append("null");
				return true;
			}
			else if (value.isAtomNamed("true"))
			{
				sb.append("true");
				return true;
			}
			else if (value.isAtomNamed("false"))
			{
				sb.append("false");
				return true;
			}
			else if (value.isList())
			{
				StringBuilder b = new StringBuilder();
				
				while (value.isList())
				{
					PrologTerm c = value.getArg(1);
					if (c.isChar())
						b.append(c.getChar());
					else if (c.isInteger())
						b.append(Character.toChars(c.getInt()));
					else
						return false;
					value = value.getArg(2);
				}
				
				if (!value.isNil())
					return false;
				
				sb.append('"');
				sb.append(escapeJson(b.toString()));
				sb.append('"');
				return true;
			}
			else if (value.isNil())
			{
				sb.append('\"');
				sb.append('\"');
				return true;
			}
		}
		
		// Any other shape, including @ around an unknown atom, fails the conversion.
		return false;
	}
	
	/**
	 * Null when the text is not a valid JSON object.
	 */
	public static JSONObject parseJson(String json)
	{
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(json);
		}
		catch (JSONException _x) {
		}
		return jobj;
	}
	
	/**
	 * Escapes plain text for the inside of a JSON string: backslashes, double quotes and control
	 * characters. Example: it's "ok" becomes it's \"ok\".
	 */
	private static String escapeJson(String text)
	{
		String quoted = JSONObject.quote(text);
		// JSONObject.quote adds surrounding quotes; substring strips them.
		return quoted.substring(1, quoted.length()-1);
	}

	public static String[] toStringArray(JSONArray json)
	{
		try
		{
			String[] strArray = new String[json.length()];
			for(int i = 0; i < strArray.length; i++)
				strArray[i] = json.get(i).toString();
			return strArray;
		}
		catch (Exception _x)
		{
			return null;
		}
	}

}
