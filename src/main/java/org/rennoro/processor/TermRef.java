/*
 * Describes one frame of an engine's execution: handle, level, flag bits and an address fixed at
 * construction, plus code address, context and term read on demand from native memory and engine
 * registers. Flag bit 1 switches the layout used for the code address, the context source and the
 * term offset. isCurrent compares the handle with the engine's current-frame register, and
 * getContext relies on it, as does equals through getContext.
 */
package org.rennoro.processor;

import prolog.PrologEngine;
import prolog.PrologFrame;
import prolog.PrologTerm;

public class TermRef
  extends Element
  implements PrologFrame
{
  
  /*
  ***
  *** <fields>
  ***
  */
  
  private final PrologEngine engine;
  private final int level;
  private final int flags;
  private final long address;

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected TermRef(PrologEngine engine, long handle, int level, int flags, long address) 
  { 
    super(handle); 
    this.engine = engine;
    this.level = level;
    this.flags = flags;
    this.address = address;
  }

  /*
  ***
  *** <PrologFrame>
  ***
  */

  @Override
  public boolean isFlagged() 
  {
    return (flags & 1) != 0;
  }

  @Override
  public boolean isNegated() 
  {
    return (flags & 0x10) != 0;
  }

  @Override
  public long getCodeAddress() 
  {
    // Flagged frames keep the code address in pointer slot 1, others in slot 4.
    return PL.peekPtr(fHandle, this.isFlagged() ? 1 : 4);
  }

  @Override
  public int getFlags() 
  {
    return flags;
  }

  @Override
  public boolean isBoundary() 
  {
    return (flags & 4) != 0;
  }
  
  @Override
  public int getLevel() 
  {
    return level;
  }

  @Override
  public long getContext() 
  {
    // Flagged frames use the address given to the constructor, and others take the value from
    // PL.getCBP.
    long result = isFlagged() ? address : PL.getCBP(fHandle);

    if (isCurrent())
    {
      int port = engine.getPort();

      // ports 1, 2 and 4 use the control register, port 8 keeps the frame's own value
      if (port == 1 || port == 2 || port == 4)
      {
        result = engine.getControlRegister(6);
      }
      else if (port != 8)
      {
        result = engine.getAuxiliaryRegister(8);
      }
    }

    return result;
  }

  @Override
  public boolean equals(Object object) 
  {
    if (object instanceof PrologFrame) 
    {
      PrologFrame that = (PrologFrame) object;

      // Code address and context are recomputed here, and the context can come from engine
      // registers, so whether two frames are equal can change as the engine moves.
      return that.getHandle() == fHandle 
          && that.getLevel() == level
          && that.getFlags() == flags
          && that.getCodeAddress() == getCodeAddress()
          && that.getContext() == getContext()
          ;
    }
    
    return false;
  }

  @Override
  public boolean isCurrent() 
  {
    // At port 8 the current frame is auxiliary register 9; at any other port it is control
    // register 5.
    long frame = engine.getPort() == 8
        ? engine.getAuxiliaryRegister(9)
        : engine.getControlRegister(5);
    
    return getHandle() == frame;
  }

  @Override
  public boolean isLast() 
  {
    return (flags & 0x40) != 0;
  }

  @Override
  public PrologTerm getTerm() 
  {
    // Cells start at offset 2 for flagged frames and 7 otherwise, so a level of 10 gives 8 or 3
    // cells.
    int offset = isFlagged() ? 2 : 7;
    int length = getLevel() - offset;
    
    long[] result = new long[] { 0 };
    long[] array = PL.peekTerm(fHandle, offset, length, result);

    // result[0], filled by PL.peekTerm, becomes the term's handle with the read cells, and
    // numbervars(0) is applied before returning.
    return new Term(engine.getDatabase(), result[0], array).numbervars(0);
  }
  
}

// end-of-file
