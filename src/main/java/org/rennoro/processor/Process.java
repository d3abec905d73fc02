/*
 * Starts and tears down a native process and exposes the database and engine wrappers it creates.
 * execute must succeed before getDatabase or getEngine return non-null values. destroy disconnects
 * both wrappers before the native process is destroyed. Loading this class also runs
 * PL.loadNativeLibrary through the static block.
 */
package org.rennoro.processor;

import prolog.PrologEngine;
import prolog.PrologRunner;
import prolog.PrologSystem;

public class Process
  extends Element
  implements PrologRunner
{
 
  /*
  ***
  *** <fields>
  ***
  */
  
  private Database database;
  private Engine engine;

  static 
  {
    PL.loadNativeLibrary();
  }

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected Process(long handle)
  {
    super(handle);
  }

  /*
  ***
  *** <PrologRunner>
  ***
  */
  
  @Override
  public int execute(int argc, int argv, int mode, int flags)
  {
    long process = PL.createProcess(argc, argv, mode, flags);
    
    if (process == 0)
    {
      // When no native process is created, code 2310 is returned, no wrappers are made and the
      // handle stays as constructed.
      return 2310;
    }
    
    database = new Database(PL.getProcessDatabase(process));
    database.connect();
    
    engine = new Engine(database, PL.getProcessEngine(process));
    engine.connect();
    
    // The handle is stored before the system module loads so that destroy can release everything
    // if that load fails.
    setHandle(process);
    
    // bit 0 of the flags skips loading the system module
    if ((flags & 1) == 0)
    {
      int error = database.loadSystemModule();
      
      if (error != 0)
      {
        destroy();
        return error;
      }
    }
    
    return 0;
  }

  @Override
  public void destroy()
  {
    // Acts only while exists() holds, and the handle is reset to 0 at the end, so calling it again
    // does nothing more.
    if (exists())
    {
      engine.disconnect();
      database.disconnect();
      
      PL.destroyProcess(getHandle());

      setHandle(0L);
    }
  }

  @Override
  public PrologSystem getDatabase() 
  {
    return database;
  }

  @Override
  public PrologEngine getEngine() 
  {
    return engine;
  }
  
}

// end-of-file
