/*
 * Single shared store of DebugSession objects, with listeners told of each addition and removal.
 * The session list is guarded by its own lock; listener calls for removals run inside that lock
 * and for additions after it. Sessions are matched by source name, debug target or thread, each
 * using equals. clearSessions, which EventHub calls from onStop, drops listeners and sessions
 * together without notifying anyone.
 */
package app.debug.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.common.ListenerList;
import app.debug.api.DebugTarget;
import app.debug.api.DebugThread;
import app.resource.LifecycleAdapter;

public class SessionRegistry extends LifecycleAdapter {

    private static final SessionRegistry INSTANCE =
            new SessionRegistry();

    private final ListenerList<SessionListener> sessionListeners =
            new ListenerList<SessionListener>();

    private final List<DebugSession> sessions =
            new LinkedList<DebugSession>();

    private SessionRegistry() {

    }

    private void notifyAdded(DebugSession s) {
        for (SessionListener l : sessionListeners) {
            l.onSessionAdded(s);
        }
    }

    private void notifyRemoved(DebugSession s) {
        for (SessionListener l : sessionListeners) {
            l.onSessionRemoved(s);
        }
    }

    public static SessionRegistry getInstance() {
        return INSTANCE;
    }

    public void addSession(DebugSession session) {
        synchronized (sessions) {
            sessions.add(session);
        }
        // Listeners run after the lock is released, so they may call back into the registry;
        // removal listeners run while it is held.
        notifyAdded(session);
    }

    public void addListener(SessionListener m) {
        sessionListeners.add(m);
    }

    public void clearSessions() {
        // Listeners go first and no removal callbacks fire, so a cleared registry also has no
        // listeners until new ones are added.
        sessionListeners.clear();
        sessions.clear();
    }

    /**
     * Returns a snapshot array of sessions whose source name equals the argument, in insertion
     * order; no match gives an empty array, and later registry changes do not affect it.
     */
    public DebugSession[] findSessions(String sourceName) {
        ArrayList<DebugSession> found = new ArrayList<DebugSession>();
        synchronized (sessions) {
            for (DebugSession s : sessions) {
                if (s.getSourceName().equals(sourceName)) {
                    found.add(s);
                }
            }
        }
        return found.toArray(new DebugSession[0]);
    }

    public void removeSessionsByTarget(DebugTarget target) {
        synchronized (sessions) {
            Iterator<DebugSession> iterator = sessions.iterator();
            while(iterator.hasNext()) {
                DebugSession debugSession = iterator.next();
                if (debugSession.getDebugTarget().equals(target)) {
                    // Removing through the iterator lets the walk continue; listeners hear about
                    // each session as it goes, while the lock is still held.
                    iterator.remove();
                    notifyRemoved(debugSession);
                }
            }
        }
    }

    public void removeSessionsByThread(DebugThread thread) {
        synchronized (sessions) {
            Iterator<DebugSession> iterator = sessions.iterator();
            while(iterator.hasNext()) {
                DebugSession debugSession = iterator.next();
                if (debugSession.getThread().equals(thread)) {
                    iterator.remove();
                    notifyRemoved(debugSession);
                }
            }
        }
    }

    /**
     * launch calls this before adding, so each source name keeps at most one session created by
     * launch.
     */
    public void removeSessionsBySource(String name) {
        synchronized (sessions) {
            Iterator<DebugSession> iterator = sessions.iterator();
            while(iterator.hasNext()) {
                DebugSession debugSession = iterator.next();
                if (debugSession.getSourceName().equals(name)) {
                    iterator.remove();
                    notifyRemoved(debugSession);
                }
            }
        }
    }

    public void removeListener(SessionListener m) {
        sessionListeners.remove(m);
    }

}
