package org.rennoro.xp.process;

/**
 * JsonActionController and MagicViewProcess pass onMessage text through a LineBuffer and act only
 * on complete lines.
 */
public interface ProcessListener {
    void onInputNeeded(ListenerHost sink);
    void onMessage(String text, ListenerHost sink);
}
