/*
 * Wraps a native clause handle as a sized element, whose size is whatever PL.sizeOfCode gives for
 * that handle.
 */
package org.rennoro.processor;

import prolog.PrologSized;

public class Clause 
  extends Element
  implements PrologSized
{

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected Clause(long handle) 
  { 
    super(handle); 
  }

  /*
  ***
  *** <PrologSized>
  ***
  */
  
  @Override
  public int getSize()
  {
    return PL.sizeOfCode(fHandle);
  }
  
}

// end-of-file
