/*
 * Variable for one slot of a register group; its name comes from slotNames and its value is read
 * from the engine on every call.
 */
package app.debug.model;

import app.debug.api.VariableHolder;
import prolog.PrologConstants;
import prolog.PrologEngine;
import prolog.PrologTerm;

public class RegisterVariable extends DebugElement implements VariableHolder {
  private final RegisterGroup registerGroup;
  private final int registerIndex;

  public RegisterVariable(RegisterGroup registerGroup, int registerIndex) {
    super(registerGroup.getDebugTarget());
    this.registerGroup = registerGroup;
    this.registerIndex = registerIndex;
  }

  @Override
  public Value getValue() {
    PrologEngine threadHandle = registerGroup.getOwnerThread().getHandle();
    long address = threadHandle.getRegister(registerGroup.getGroupId(), registerIndex);
    // Indices 0, 2 and 5 subtract auxiliary register 1, indices 1 and 7 register 0, index 4
    // register 2, and index 9 the constant 2; other indices subtract nothing. E.g. index 4 with a
    // raw value of 1000 and auxiliary register 2 at 200 gives 800, wrapped as an integer term.
    long offset = 0;
    switch(registerIndex)
    {
      case 0 : offset = threadHandle.getAuxiliaryRegister(1); break;
      case 1 : offset = threadHandle.getAuxiliaryRegister(0); break;
      case 2 : offset = threadHandle.getAuxiliaryRegister(1); break;
      case 4 : offset = threadHandle.getAuxiliaryRegister(2); break;
      case 5 : offset = threadHandle.getAuxiliaryRegister(1); break;
      case 7 : offset = threadHandle.getAuxiliaryRegister(0); break;
      case 9 : offset = 2;                                    break;
    }
    address = (address - offset);
    PrologTerm rawValue = threadHandle.newTerm().makeInteger(address);
    return new Value(getDebugTarget(), rawValue);
  }

  @Override
  public String getName() {
    return PrologConstants.slotNames[registerIndex];
  }
}
