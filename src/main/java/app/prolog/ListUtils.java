package app.prolog;

import prolog.PrologTerm;

/**
 * Support operations on Prolog lists.
 */
public class ListUtils {
	public static PrologTerm getListElement(int index, PrologTerm t) {
		// Index 0 is the head. Returns null once a cell fails isList, which covers negative and
		// too-large indexes.
		return t.isList() ? index == 0 ? t.getArg(1) :
				getListElement(index - 1, t.getArg(2)) : null;
	}
}
