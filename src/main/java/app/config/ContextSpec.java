/*
 * Parses and holds a context(Name, Patterns, Arity) term: a name atom, one pattern atom or a list
 * of pattern atoms, and an integer arity. fromTerm returns null for any shape it does not accept,
 * fromString and validate build on it for text input, and matches tests an item name against the
 * stored patterns.
 */
package app.config;

import components.AppComponents;

import settings.AppSettings;

import prolog.PrologTerm;

import app.prolog.TermChecker;

import app.common.StringLists;

public class ContextSpec {

    private final String name;
    private final String[] patterns;
    private final int arity;

    private ContextSpec(String name, String[] patterns, int arity) {
        this.name = name;
        this.patterns = patterns;
        this.arity = arity;
    }

    /**
     * Every mismatch returns null rather than throwing, so callers such as validate and
     * ProgramConfig.isContextTerm treat null as "not a context term".
     */
    public static ContextSpec fromTerm(PrologTerm term) { // context(name, pattern(s), arity)
        if (!term.hasFunctor("context", 3)) {
            return null;
        }
        PrologTerm arg1 = term.getArg(1); // name
        if (!arg1.isAtom()) {
            return null;
        }
        String name = arg1.getFunctor().getName();
        arg1 = term.getArg(2); // patterns
        if (!arg1.isAtom() && !arg1.isList()) {
            return null;
        }
        String[] patterns;
        // Each list element must pass isAtom. A non-positive length is rejected.
        if (arg1.isList()) {
            int length = arg1.length(); // pattern list
            if (length <= 0) {
                return null;
            }
            patterns = new String[length];
            // Walks the list cell by cell: argument 1 is the head and argument 2 the tail, so the
            // loop runs exactly length times.
            for (int i = 0; i < length; i++) {
                PrologTerm headPattern = arg1.getArg(1);
                if (!headPattern.isAtom()) {
                    return null;
                }
                patterns[i] = headPattern.getFunctor().getName();
                arg1 = arg1.getArg(2);
            }
        } else if (arg1.isNil()) { // empty list
            patterns = new String[0];
        } else { // single pattern
            patterns = new String[1];
            patterns[0] = arg1.getFunctor().getName();
        }
        arg1 = term.getArg(3);
        // The arity comes from getInt and must be 0 or more.
        if (!arg1.isInteger()) {
            return null;
        }
        int arity = arg1.getInt();
        if (arity < 0) {
            return null;
        }
        return new ContextSpec(name, patterns, arity);
    }

    public static ContextSpec fromString(String spec) {
        return fromTerm(AppComponents.getInstance().getSystem().newTerm(spec));
    }

    /**
     * Empty text counts as "no context" and passes. Otherwise the result is the syntax error from
     * TermChecker, or a fixed message when the text parses but is not a context/3 term.
     */
    public static String validate(String text) {
        if (!text.isEmpty()) {
            String error = TermChecker.getSyntaxError(text);
            if (error != null) {
                return error;
            }
            if (fromString(text) == null) {
                return "Invalid context-term";
            }
        }
        return null;
    }


    public String[] getPatterns() {
        return patterns;
    }

    public String getName() {
        return name;
    }

    public int getArity() {
        return arity;
    }


    /**
     * Checks in order: an exact pattern, the "*" wildcard, then "+", which defers to
     * AppSettings.isEnabled. With none of these, only an empty pattern array matches. For example
     * {"a"} rejects "b", while {"+"} gives whatever isEnabled says for "b".
     */
    public boolean matches(String item) {
        if (StringLists.contains(item, patterns)) {
            return true;
        }
        if (StringLists.contains("*", patterns)) {
            return true;
        }
        if (StringLists.contains("+", patterns)) {
            return AppSettings.isEnabled(item);
        }
        return patterns.length == 0;
    }

}
