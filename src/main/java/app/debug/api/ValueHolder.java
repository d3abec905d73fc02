/*
 * A Prolog value, both as display text and as the term.
 */
package app.debug.api;

import prolog.PrologTerm;

public interface ValueHolder {
    String getValueString();

    PrologTerm getTerm();
}
