/*
 * Process-wide adapter registry reached through getInstance(); its one mapping gives a StackFrame
 * the single shared GlobalValueListener when ValueListener is requested.
 */
package app.debug.model;

import app.listener.GlobalValueListener;
import app.listener.ValueListener;

public final class AdapterManager {
  private static final AdapterManager instance = new AdapterManager();
  private final GlobalValueListener adapter = new GlobalValueListener();

  public static AdapterManager getInstance() {
    return instance;
  }

  public <T> T getAdapter(final Object object, final Class<T> clazz) {
    if (object instanceof StackFrame && clazz == ValueListener.class)
      return (T) adapter;
    // Any other object or requested class gets null.
    return null;
  }
}
