package app.debug.core;

import app.debug.api.DebugTarget;
import app.debug.api.DebugThread;
import app.debug.model.StackFrame;
import span.AnnotationSpan;
import span.CurrentLineSpan;

/**
 * Wraps a StackFrame. The CurrentLineSpan is built once from the port and suspended state, so it does
 * not follow later changes to the frame.
 */
public class DebugSession {

    private final AnnotationSpan span;
    private final StackFrame frame;

    public DebugSession(StackFrame frame) {
        this.frame = frame;
        this.span = new CurrentLineSpan(getPort(), isSuspended());
    }

    public AnnotationSpan getSpan() {
        return span;
    }

    public DebugTarget getDebugTarget() {
        return frame.getDebugTarget();
    }

    public int getLineNumber() {
        return frame.getLineNumber();
    }

    public int getPort() {
        return frame.getThreadHandle().getPort();
    }

    public String getSourceName() {
        return frame.getSourceName();
    }

    public DebugThread getThread() {
        return frame.getThread();
    }

    public boolean isSuspended() {
        return frame.isCurrent();
    }

}
