/*
 * Read-only value wrapping one Prolog term for a debug target; its display string is the term's
 * text.
 */
package app.debug.model;

import app.debug.api.ValueHolder;
import prolog.PrologTerm;

public class Value extends DebugElement implements ValueHolder {
  private final PrologTerm rawValue;

  public Value(app.debug.api.DebugTarget debugTarget, PrologTerm rawValue) {
    super(debugTarget);
    this.rawValue = rawValue;
  }

  @Override
  public String getValueString() {
    return rawValue.getText();
  }

  @Override
  public PrologTerm getTerm() {
    return rawValue;
  }
}
