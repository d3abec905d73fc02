/*
 * Wraps a native handle for a source entry as a PrologClause, keeping the database that Module or
 * Predicate passed in. Its name is the functor name read from pointer slot 0.
 */
package org.rennoro.processor;

import prolog.PrologClause;
import prolog.PrologSystem;

public class ModuleRef
  extends Element
  implements PrologClause 
{
  
  /*
  ***
  *** <fields>
  ***
  */
  
  private final PrologSystem database;

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected ModuleRef(PrologSystem database, long handle) 
  { 
    super(handle); 
    this.database = database;
  }

  /*
  ***
  *** <PrologClause>
  ***
  */
  
  @Override
  public String getName()
  {
    return PL.getFunctorName(PL.peekPtr(getHandle(), 0));
  }
  
}

// end-of-file
