/*
 * Links a continuation to its caller's frame and reports its own source location.
 */
package app.coroutine;

public interface CallerFrame {
  public CallerFrame getCallerFrame();
  public StackTraceElement getStackTraceElement();
}
