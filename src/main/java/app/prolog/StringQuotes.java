/*
 * Builds bracketed, comma-separated list text from strings, optionally single-quoting each element
 * first. Every join ends in joinWith, and every bracket or quote is added by wrap.
 */
package app.prolog;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class StringQuotes {

	private static final String[] EMPTY_ARRAY = new String[0];
	
	public static String join(List<String> strings) {
		return joinWith(strings, ", ");
	}

	public static String bracketJoin(String[] strings) {
		return quoteBracket(join(Arrays.asList(strings)));
	}
	
	/**
	 * Replaces each element of the caller's array with its quoted form before joining, so
	 * {"x","y"} yields "['x', 'y']" and the array afterwards holds "'x'" and "'y'".
	 */
	public static String quoteAndJoin(String[] strings) {
		for (int i = 0; i < strings.length; i++) {
			strings[i] = quoteSingle(strings[i]);
		}
		return bracketJoin(strings);
	}
	
	public static String bracketJoinChars(List<String> chars) {
		return quoteBracket(joinWithChar(chars, ','));
	}

	public static String joinWithChar(List<String> strings, char ch) {
		return joinWith(strings, Character.toString(ch));
	}
	
	public static String quoteSingle(String string) {
		return wrap(string, '\'', '\'');
	}

	public static String quoteBracket(String string) {
		return wrap(string, '[', ']');
	}

	public static String wrap(String middle, char begin, char end) {
		return begin + middle + end;
	}
	
	public static String joinWith(List<String> strings, String delimiter) {
		StringBuilder buffer = new StringBuilder();
		Iterator<String> iter = strings.iterator();
		// The delimiter goes only between elements: ["a","b"] gives "a, b", a single element comes
		// back alone, and an empty list yields no characters.
		if (iter.hasNext()) {
			for (;;) {
				buffer.append(iter.next());
				if (iter.hasNext()) {
					buffer.append(delimiter);
				} else {
					break;
				}
			}
		}
		return buffer.toString();
	}
}
