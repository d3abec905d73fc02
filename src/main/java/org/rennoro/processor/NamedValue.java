/*
 * Immutable name and value pair reported as a PrologStatistic. Both are set once and returned as
 * given, with no checks, so a null name or value passes through unchanged.
 */
package org.rennoro.processor;

import prolog.PrologStatistic;

public class NamedValue
  implements PrologStatistic
{

  /*
  ***
  *** <fields>
  ***
  */
  
  private final String name;
  private final Object value;

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected NamedValue(String name, Object value)
  {
    this.name = name;
    this.value = value;
  }

  /*
  ***
  *** <PrologStatistic>
  ***
  */
  
  @Override
  public String getName()
  {
    return name;
  }
  
  @Override
  public Object getValue()
  {
    return value;
  }
  
}

// end-of-file
