/*
 * Callback contract for SessionRegistry, told when a DebugSession is added or removed.
 */
package app.debug.core;

public interface SessionListener {

    void onSessionAdded(DebugSession s);

    void onSessionRemoved(DebugSession s);

}
