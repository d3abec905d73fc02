/*
 * Keeps SessionRegistry in step with debug events: launch records a session for a stack frame and,
 * when the source yields a Context, stores a source position and opens the frame's file; onMessage
 * drops sessions when a message of type 1 or 8 arrives.
 */
package app.debug.core;

import android.content.Context;

import org.rennoro.xp.source.FileSource;

import adapt.Adaptable;
import app.debug.api.DebugTarget;
import app.debug.api.DebugThread;
import app.debug.model.StackFrame;
import app.debug.ui.ProcessRegistry;
import settings.AppSettings;

public class LaunchHandler implements MessageListener {

    public LaunchHandler() {
        EventHub.getInstance().addMessageListener(this);
    }

    private void removeDebugSession(Object source) {
        // A source that is both a DebugThread and a DebugTarget is matched by thread only; any
        // other source removes nothing.
        if (source instanceof DebugThread) {
            DebugThread thread = (DebugThread) source;
            SessionRegistry.getInstance().removeSessionsByThread(thread);
        } else if (source instanceof DebugTarget) {
            DebugTarget target = (DebugTarget) source;
            SessionRegistry.getInstance().removeSessionsByTarget(target);
        }
    }

    public synchronized void launch(Object source, Object payload) {
        // The payload must be a StackFrame, otherwise the cast throws; frames without a source
        // name are ignored.
        StackFrame frame = (StackFrame) payload;
        if (frame.getSourceName() != null) {
            SessionRegistry.getInstance().removeSessionsBySource(frame.getSourceName());
            SessionRegistry.getInstance().addSession(new DebugSession(frame));
            Context ctx;
            if (source instanceof Adaptable) {
                Adaptable adaptable = (Adaptable) source;
                ctx = adaptable.getAdapter(Context.class);
            } else {
                ctx = null;
            }
            if (ctx != null) {
                // The stored line is one less than the frame's line number, with the remaining
                // three arguments fixed at -1.
                AppSettings.getInstance().setSourcePosition(
                        frame.getSourceName(),
                        frame.getLineNumber() - 1, -1, -1, -1);
                ProcessRegistry.getInstance().launchDefault(ctx,
                        new FileSource(frame.getSourceName()), false);
            }
        }
    }

    @Override
    public void onMessage(MessageEvent e) {
        switch (e.getType()) {
            case 1:
            case 8: {
                removeDebugSession(e.getSource());
                break;
            }
        }
    }
}
