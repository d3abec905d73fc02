/*
 * Checks the checks run on text a user enters as a goal or term. A callable goal gives null, while
 * unfinished text, a variable, a number or a module-qualified goal each give the error string
 * shown. The term check accepts a quoted atom but refuses a compound.
 */
package app.prolog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TermCheckerTest {

    @Test
    public void goodGoalPasses() {
        assertNull(TermChecker.getGoalError("member(X, [1,2,3]), X > 1"));
    }

    @Test
    public void unfinishedGoalGivesSyntaxError() {
        assertEquals("syntax_error(\", or ) expected in structure\")", TermChecker.getGoalError("foo("));
        assertEquals("syntax_error(\"operator expected after expression\")", TermChecker.getSyntaxError("foo(a b)"));
    }

    @Test
    public void goalsThatAreNoCallsAreRefused() {
        assertEquals("Variable given as a goal", TermChecker.getGoalError("X"));
        assertEquals("type_error(callable, _)", TermChecker.getGoalError("42"));
        // A module-qualified goal is rejected with a plain message, not an error term.
        assertEquals("Goal not well-formed", TermChecker.getGoalError("M:foo"));
    }

    @Test
    public void termsMustBeAtomic() {
        assertNull(TermChecker.getTermError("'hello world'"));
        assertEquals("type_error(atomic, _)", TermChecker.getTermError("f(x)"));
    }
}
