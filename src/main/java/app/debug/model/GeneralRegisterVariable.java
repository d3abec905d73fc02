/*
 * Variable view of one general register: its name is X plus the formatted index, and its value
 * wraps the term captured when the group built it.
 */
package app.debug.model;

import app.common.NumberFormatter;
import app.debug.api.ValueHolder;
import app.debug.api.VariableHolder;
import prolog.PrologTerm;

public class GeneralRegisterVariable extends DebugElement implements VariableHolder {
  private final RegisterGroup registerGroup;
  private final int index;
  private final PrologTerm rawValue;

  public GeneralRegisterVariable(RegisterGroup registerGroup, int index, PrologTerm value) {
    super(registerGroup.getDebugTarget());
    this.registerGroup = registerGroup;
    this.index = index;
    this.rawValue = value;
  }

  @Override
  public String getName() {
    return "X" + NumberFormatter.formatInt(index);
  }

  @Override
  public ValueHolder getValue() {
    // A new Value is made on each call around the same stored term.
    return new Value(getDebugTarget(), rawValue);
  }
}
