/*
 * Scans the line before a typed newline into Prolog tokens and matches a few token shapes to pick
 * the next line's leading spaces. A first token of code 10 has its text reused as the indent. Its
 * absence, with a trailing ":-", marks a clause head that gets four spaces. A trailing ",", ";" or
 * "->", or a short opening sequence, keeps or extends the current indent. A plain indented line of
 * at least 8 spaces steps back by four. Anything else returns null, leaving the line alone.
 */
package org.rennoro.xp.source;

import java.nio.CharBuffer;

import prolog.PrologMessage;

import app.prolog.TokenScanner;

import components.AppComponents;

/**
 * Determines indentation for specific templates of Prolog source code.
 */
public class Indentation {

    /**
     * Takes the line before a typed newline, trailing spaces removed, and returns the next line's
     * indent, or null to leave it alone. Token kinds are compared by their getCode values.
     */
    public static String computeIndent(String line) {
        PrologMessage[] messages = TokenScanner.scanTokens(AppComponents.getInstance().getSystem(), line);
        // A line that does not start with a code-10 token and ends in the atom ":-" gets a
        // four-space body indent.
        if ((messages.length >= 2) && !hasType(messages[0], 10) && isAtomNamed(messages[messages.length - 1], ":-")) {
            return spaces(4);
        } else if ((messages.length > 2) && hasType(messages[0], 10) && isChar(messages[messages.length - 1], ',')) {
            // A continued goal ending in "," keeps the line's own indent.
            return messages[0].getMessage();
        } else if ((messages.length > 2) && hasType(messages[0], 10) && isAtomNamed(messages[messages.length - 1], ";")) {
            return messages[0].getMessage();
        } else if ((messages.length >= 5) && hasType(messages[0], 10) && hasType(messages[1], 7) &&
            hasType(messages[2], 10) && isAtomNamed(messages[messages.length - 1], "->")) {
            // The new indent is the first token's text, a space, then the third token's text, so
            // the next line lines up past the second token.
            return messages[0].getMessage() + " " + messages[2].getMessage();
        } else if ((messages.length >= 4) && hasType(messages[0], 10) && (hasType(messages[1], 7) || isAtomNamed(messages[1], ";")) &&
            hasType(messages[2], 10)) {
            // If the line starts with code-10, then code 7 or ";", then code-10, the first indent
            // is kept even without a trailing operator.
            return messages[0].getMessage();
        } else if ((messages.length >= 2) && hasType(messages[0], 10)) {
            int n = messages[0].getMessage().length();
            // A dedent happens only for multiples of four above four. An indent of 8 gives 4
            // spaces, while 4 or 6 gives null.
            if ((n % 4 == 0) && (n / 4 > 1))
                return spaces(n - 4);
        }
        return null;
    }

    private static String spaces(int n) {
        // Allocates n zero chars and turns each into a space. For example, n = 4 gives four
        // spaces.
        return CharBuffer.allocate(n).toString().replace('\0', ' ');
    }

    private static boolean isChar(PrologMessage token, char ch) {
        return (token.getCode() == 7) && (token.getMessage().length() == 1)
            && (token.getMessage().charAt(0) == ch);
    }

    private static boolean hasType(PrologMessage message, int type) {
        return message.getCode() == type;
    }

    private static boolean isAtomNamed(PrologMessage message, String name) {
        return (message.getCode() == 1) && message.getMessage().equals(name);
    }
}
