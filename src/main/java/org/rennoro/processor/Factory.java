/*
 * Builds the database and process wrappers, each starting with a zero handle, and turns an error
 * code into text through PL.formatTerm.
 */
package org.rennoro.processor;

import prolog.PrologRunner;
import prolog.PrologSystem;

public class Factory
{

  public String describeError(int error) 
  {
    return PL.formatTerm(error);
  }

  public PrologSystem createDatabase() 
  {
    return new Database(0L);
  }

  public PrologRunner createProcess() 
  {
    return new Process(0L);
  }
  
}

// end-of-file
