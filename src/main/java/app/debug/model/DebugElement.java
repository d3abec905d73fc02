/*
 * Base for the debug model elements: it keeps the owning debug target, turns lifecycle notices
 * into MessageEvents queued on the shared EventHub, and answers LaunchSpec adapter requests before
 * falling back to AdapterManager. The static helpers turn a selected object into a stack frame or
 * a thread.
 */
package app.debug.model;

import app.debug.core.EventHub;
import app.debug.core.MessageEvent;
import org.rennoro.ui.LaunchSpec;

public class DebugElement extends AdaptableElement implements app.debug.api.DebugElement {
  /**
   * Not final because DebugTarget passes null to the constructor and then sets itself, since Java
   * forbids using this in a super call argument.
   */
  private app.debug.api.DebugTarget debugTarget;

  public DebugElement(app.debug.api.DebugTarget debugTarget) {
    this.debugTarget = debugTarget;
  }

  private void fireEvent(int kind) {
    MessageEvent event = new MessageEvent(this, kind);
    enqueueEvent(event);
  }

  private void fireEventDetail(int kind, int detail) {
    MessageEvent event = new MessageEvent(this, kind, detail);
    enqueueEvent(event);
  }

  private void enqueueEvent(MessageEvent event) {
    EventHub hub = EventHub.getInstance();
    hub.enqueue(event);
  }

  /**
   * A frame maps to itself, a thread to its top frame, and a target to the top frame of whatever
   * thread its selectThread(null) returns; other objects, or a target with no such thread, give
   * null.
   */
  public static app.debug.api.StackFrame toStackFrame(Object object) {
    if (object instanceof app.debug.api.StackFrame)
      return (app.debug.api.StackFrame) object;

    if (object instanceof app.debug.api.DebugThread)
      return ((app.debug.api.DebugThread) object).getTopFrame();

    if (object instanceof app.debug.api.DebugTarget) {
      app.debug.api.DebugThread thread = ((app.debug.api.DebugTarget) object).selectThread(null);
      if (thread != null)
        return thread.getTopFrame();
    }

    return null;
  }

  /**
   * Same mapping as toStackFrame but to threads; for a target the result of selectThread(null) is
   * returned as is, which may be null.
   */
  public static app.debug.api.DebugThread toThread(Object object) {
    if (object instanceof app.debug.api.StackFrame)
      return ((app.debug.api.StackFrame) object).getThread();

    if (object instanceof app.debug.api.DebugThread)
      return (app.debug.api.DebugThread) object;

    if (object instanceof app.debug.api.DebugTarget)
      return ((app.debug.api.DebugTarget) object).selectThread(null);

    return null;
  }

  public void setDebugTarget(DebugTarget debugTarget) {
    this.debugTarget = debugTarget;
  }

  public void fireChangeEvent(int detail) {
    fireEventDetail(16, detail);
  }

  protected void fireCreateEvent() {
    fireEvent(4);
  }

  public void fireResumeEvent(int detail) {
    fireEventDetail(1, detail);
  }

  public void fireSuspendEvent(int detail) {
    fireEventDetail(2, detail);
  }

  protected void fireTerminateEvent() {
    fireEvent(8);
  }

  @Override
  public app.debug.api.DebugTarget getDebugTarget() {
    return debugTarget;
  }

  @Override
  public LaunchSpec getLaunch() {
    // Needs a debug target; while it is still null this throws NullPointerException.
    return getDebugTarget().getLaunch();
  }

  @Override
  public <T> T getAdapter(Class<T> clazz) {
    if (clazz == LaunchSpec.class)
      return (T) getLaunch();

    return super.getAdapter(clazz);
  }
}
