package app.prolog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import prolog.PrologMessage;
import prolog.PrologStream;
import prolog.PrologSystem;

public class TokenScanner {

	/**
	 * Returns the identifiers that occur exactly once in the specified text,
	 * in the order of their first appearance.
	 * <p>
	 * Ignores identifiers starting with the underscore character ('_').
	 */
	public static String[] identifierNames(PrologSystem engine, String text) {
		PrologMessage[] tokens = scanTokens(engine, text);
		LinkedHashMap<String,Boolean> ids = new LinkedHashMap<>();
		for (PrologMessage msg : tokens) {
			// token type 4: variable
			if (msg.getCode() == 4) {
				String name = msg.getMessage();
				if (name.startsWith("_")) {
					continue;
				}
				// The value records whether the name was already seen: the first put stores false
				// and any later put stores true. The entry keeps the position of its first
				// appearance.
				ids.put(name, ids.containsKey(name));
			}
		}
		List<String> result = new ArrayList<>();
		for (Map.Entry<String, Boolean> entry : ids.entrySet()) {
			if (!entry.getValue()) {
				result.add(entry.getKey());
			}
		}
		return result.toArray(new String[0]);
	}
	
	public static PrologMessage[] scanTokens(PrologSystem engine, String text) {
		PrologStream stream = engine.newStream();
		stream.openBufferStream(null, 0x20);
		stream.sputs(text);
		stream.flushOutput();
		stream.setPosition(0, 0, 1, 1);
		List<PrologMessage> tokens = new LinkedList<PrologMessage>();
		// A do-while, so at least one token is always scanned, even for empty text.
		do {
			tokens.add(stream.scanToken());
		} while (stream.atEndOfStream() != 0);
		stream.close(1);
		return tokens.toArray(new PrologMessage[0]);
	}

	
	/**
	 * Returns an array of identifiers in the specified text. The difference with
	 * {@link #identifierNames(PrologSystem, String)} is that the set does contain
	 * identifier names which start with an underscore ('_')
	 */
	public static String[] identifiersOf(String text) {
		// The engine is created per call and destroyed once the names are read.
		PrologSystem engine = EngineFactory.createDefaultSystem();
		String[] names = distinctIdentifiers(engine, text);
		engine.destroy();
		return names;
	}

    /**
     * Unlike identifierNames, this keeps every distinct name of token type 4, underscore names
     * included, in first-appearance order and regardless of count.
     */
    public static String[] distinctIdentifiers(PrologSystem engine, String text) {
        PrologMessage[] tokens = scanTokens(engine, text);
        Set<String> ids = new LinkedHashSet<>();
        for (PrologMessage msg : tokens) {
            if (msg.getCode() == 4) {
                ids.add(msg.getMessage());
            }
        }
        return ids.toArray(new String[0]);
    }

	/**
	 * names and replacements are parallel arrays, and replacements must be at least as long as
	 * names. For a duplicate name, the last replacement wins.
	 */
	public static String substituteIdentifiers(PrologSystem engine, String text, 
			String[] names, String[] replacements) {
		TreeMap<String, String> mapping = new TreeMap<String, String>();
		for (int i = 0; i < names.length; i++) {
			mapping.put(names[i], replacements[i]);
		}
		StringBuilder substituted = new StringBuilder();
		int lastCC = 0;
		PrologStream s = StreamFactory.createStringStream(engine, text);
		for (;;) {
			int tk = s.getToken();
			// token type 9: end of data
			if (tk == 9) {
				break;
			}
			// Each slice runs from the end of the previous token to the current char count. Only
			// slices of type 4 are looked up in the mapping; all others are copied unchanged.
			String tkstr = text.substring(lastCC, s.getCharCount());
			if (tk == 4) {
				String replacement = mapping.get(tkstr);
				tkstr = replacement != null? replacement : tkstr;
			}
			substituted.append(tkstr);
			lastCC = s.getCharCount();
		}
		s.close(1);
		return substituted.toString();
	}
}
