package app.debug.api;

import runtime.ProcessContext;

/**
 * The debug view of one launch: its threads, breakpoint counts and animation.
 */
public interface DebugTarget extends DebugElement, ThreadElement {
    boolean canTerminate();

    DebugThread[] getThreads();

    void toggleAnimation();

    ProcessContext getProcessContext();

    String getName();

    boolean isIdle();

    boolean isAnimating();

    void terminate();

    /** @return the next idle, resumable thread after current (from the first when null), or null. */
    DebugThread selectThread(DebugThread current);

    int getInstalledCount();

    boolean isResumable();

    int getFailedCount();

    boolean isTerminated();
}
