/*
 * Callback contract for objects that EventHub's dispatch pass hands each queued MessageEvent.
 */
package app.debug.core;

public interface MessageListener {

    void onMessage(MessageEvent e);
}
