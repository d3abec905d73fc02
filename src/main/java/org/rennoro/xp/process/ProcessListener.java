package org.rennoro.xp.process;

/**
 * Both process classes pass onMessage text through a LineBuffer and act only on complete lines.
 */
public interface ProcessListener {
    void onInputNeeded(ListenerHost sink);
    void onMessage(String text, ListenerHost sink);
}
