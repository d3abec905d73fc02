/*
 * Callback contract for receivers of ControlEvent objects sent by ControlDispatcher.dispatch.
 */
package app.debug.core;

public interface ControlListener {

    void onEvent(ControlEvent event);
}
