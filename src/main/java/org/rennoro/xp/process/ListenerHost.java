package org.rennoro.xp.process;

/**
 * The terminals register themselves in their constructors; JsonActionController removes
 * itself once the engine reports a result.
 */
public interface ListenerHost {
    void addListener(ProcessListener listener);
    void removeListener(ProcessListener listener);
}
