/*
 * One frame of a thread's stack, with its variables and engine frame.
 */
package app.debug.api;

import prolog.PrologFrame;

public interface StackFrame extends DebugElement {
    PrologFrame getHandle();

    VariableHolder[] getVariables();

    String getName();

    DebugThread getThread();
}
