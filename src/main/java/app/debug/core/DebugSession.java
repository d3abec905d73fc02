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

    private final AnnotationSpan stateRouter;
    private final StackFrame session;

    public DebugSession(StackFrame sessionIn) {
        this.session = sessionIn;
        this.stateRouter = new CurrentLineSpan(getPort(), isSuspended());
    }

    public AnnotationSpan getConnection() {
        return stateRouter;
    }

    public DebugTarget getDebugTarget() {
        return session.getDebugTarget();
    }

    public int getLineNumber() {
        return session.getLineNumber();
    }

    public int getPort() {
        return session.getThreadHandle().getPort();
    }

    public String getProcessName() {
        return session.getSourceName();
    }

    public DebugThread getThread() {
        return session.getThread();
    }

    public boolean isSuspended() {
        return session.isDebuggable();
    }

}
