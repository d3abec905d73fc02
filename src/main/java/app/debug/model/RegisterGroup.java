/*
 * One register group of a thread, listing its registers as variables that are built on first
 * request and then cached for this object's life.
 */
package app.debug.model;

import app.debug.api.RegisterContainer;
import app.debug.api.VariableHolder;
import app.prolog.ListUtils;
import prolog.PrologConstants;
import prolog.PrologEngine;
import prolog.PrologTerm;

public class RegisterGroup extends DebugElement implements RegisterContainer {
  private VariableHolder[] children;
  private final int groupId;
  private final DebugThread thread;

  public RegisterGroup(DebugThread thread, int index) {
    super(thread.getDebugTarget());
    this.thread = thread;
    this.groupId = index;
  }

  public int getGroupId() {
    return groupId;
  }

  public DebugThread getOwnerThread() {
    return thread;
  }

  @Override
  public VariableHolder[] getChildren() {
    // Group 1 lists one RegisterVariable per slot name, each reading its register live; any other
    // group reads a snapshot of the general registers.
    if (children == null) {
      if(groupId == 1)
      {
        children = new VariableHolder[PrologConstants.slotNames.length];
        for(int i=0; i < children.length; ++i)
          children[i] = new RegisterVariable(this, i);
        return children;
      }

      PrologEngine threadHandle = thread.getHandle();
      // The used count comes from control register 8 only when the port has bit 1, 8 or 16 set
      // (mask 0x19); otherwise the group is empty. The fetched list is numbered with numbervars
      // from 0, and element i becomes variable i.
      int usedSlotCount = (threadHandle.getPort() & 0x19) == 0 ? 0 : (int)threadHandle.getControlRegister(8);
      PrologTerm list = threadHandle.getGeneralRegister(usedSlotCount).numbervars(0);

      children = new VariableHolder[usedSlotCount];
      for(int i=0; i < children.length; ++i)
        children[i] = new GeneralRegisterVariable(this, i, ListUtils.getListElement(i, list));
    }
    return children;
  }

  @Override
  public String getName() {
    return PrologConstants.registerNames[groupId];
  }
}
