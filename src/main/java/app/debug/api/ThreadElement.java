package app.debug.api;

/**
 * What a target and a thread share: they can be resumed and suspended.
 */
public interface ThreadElement {
    boolean canResume();

    boolean canSuspend();

    void resume();

    void suspend();
}
