/*
 * Checks token-level helpers, each on a fresh default system that is destroyed at the end: listing
 * a goal's variable names, and replacing named variables in source text.
 */
package app.prolog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import prolog.PrologSystem;

public class TokenScannerTest {

    @Test
    public void variablesOfAGoalAreNamedOnce() {
        PrologSystem system = EngineFactory.createDefaultSystem();
        assertArrayEquals(new String[] {"Y", "Z"},
                TokenScanner.identifierNames(system, "append(X, Y, [a|X]), _Skip = 'Q', Z = \"W\", X = 1"));
        system.destroy();
    }

    @Test
    public void identifiersAreReplacedInPlace() {
        PrologSystem system = EngineFactory.createDefaultSystem();
        assertEquals("foo(1, 'X\uD83D\uDE00', [2|T]).",
                TokenScanner.substituteIdentifiers(system, "foo(X, 'X\uD83D\uDE00', [Y|T]).", new String[] {"X", "Y"}, new String[] {"1", "2"}));
        system.destroy();
    }
}
