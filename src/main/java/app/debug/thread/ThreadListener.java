package app.debug.thread;

public interface ThreadListener {
    /** Called on the main thread after DebugState has rebuilt its tree. */
    void onThreadEvent(ThreadEvent event, ThreadInfo info);
}
