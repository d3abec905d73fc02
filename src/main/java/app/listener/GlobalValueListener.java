/*
 * Sends each change's old and new values to EventHub's launch handler, ignoring the flag.
 */
package app.listener;

import app.debug.core.EventHub;

public class GlobalValueListener implements ValueListener {
  @Override
  public synchronized void notifyChange(Object oldValue, Object newValue, boolean flag) {
    EventHub.getLaunchHandler().launch(oldValue, newValue);
  }
}
