/*
 * Callback for a value change: old value, new value and a flag.
 */
package app.listener;

public interface ValueListener {
  public void notifyChange(Object oldValue, Object newValue, boolean flag);
}
