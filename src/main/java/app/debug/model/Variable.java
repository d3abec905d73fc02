/*
 * Named variable of a stack frame holding a fixed term; each getValue call wraps that term in a
 * new Value tied to the frame's debug target.
 */
package app.debug.model;

import app.debug.api.ValueHolder;
import app.debug.api.VariableHolder;
import prolog.PrologTerm;

public class Variable extends DebugElement implements VariableHolder {
  private final String name;
  private final PrologTerm rawValue;

  public Variable(StackFrame frame, String name, PrologTerm value) {
    super(frame.getDebugTarget());
    this.name = name;
    this.rawValue = value;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public ValueHolder getValue() {
    return new Value(getDebugTarget(), rawValue);
  }
}
