/*
 * Holds a value paired with an integer index, both fixed at construction; only the value is
 * exposed through PrologValueHolder.
 */
package org.rennoro.processor;

import prolog.PrologValueHolder;

public class IndexedValue
  implements PrologValueHolder
{
  
  /*
  ***
  *** <fields>
  ***
  */
  
  private final int index;
  private final Object value;

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected IndexedValue(int index, Object value) 
  {
    this.index = index;
    this.value = value;
  }

  /*
  ***
  *** <PrologValueHolder>
  ***
  */
  
  @Override
  public Object getValue()
  {
    return value;
  }
  
}

// end-of-file
