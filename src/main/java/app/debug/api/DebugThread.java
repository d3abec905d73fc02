/*
 * Gives an engine's frames and register groups, the step and run-to-line commands, breakpoint
 * queries by file path and line, and the engine itself.
 */
package app.debug.api;

import prolog.PrologEngine;

/**
 * The debug view of one engine.
 */
public interface DebugThread extends DebugElement, ThreadElement {
    StackFrame getTopFrame();

    StackFrame[] getStackFrames();

    RegisterContainer[] getRegisterGroups();

    void stepInto();

    void stepOver();

    void stepReturn();

    void runToLine(String path, int line, boolean isOnce);

    boolean isSteppable();

    boolean isResumable();

    boolean isResumableNow();

    boolean hasBreakpointAt(String path, int line);

    boolean isIdle();

    String getName();

    PrologEngine getHandle();
}
