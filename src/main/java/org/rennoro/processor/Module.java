/*
 * Wraps a native module handle and answers queries about its name, flags, debug bit, source files
 * and predicates. Counting and listing both walk the database's predicate iteration for this
 * module with a static visitor that keeps only defined predicates. Each predicate and source entry
 * it hands out is a new wrapper sharing this module's database.
 */
package org.rennoro.processor;

import java.util.LinkedList;

import prolog.PrologClause;
import prolog.PrologFunctor;
import prolog.PrologModule;
import prolog.PrologPredicate;
import prolog.PrologSystem;

public class Module 
  extends Element
  implements PrologModule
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
  
  protected Module(PrologSystem database, long handle) 
  { 
    super(handle); 
    this.database = database;
  }

  /*
  ***
  *** <helpers>
  ***
  */

  private static int countMatching(int[] result, PrologPredicate object)
  {
    // Only defined predicates are counted; the visitor result is always 0.
    if (object.isDefined())
    {
      // The one-element array lets the lambda in getPredicateCount see the count this static
      // helper increments.
      result[ 0 ] ++;
    }
    
    return 0;
  }
  
  private static int collectMatching(LinkedList list, PrologPredicate object)
  {
    // Only defined predicates are collected, in the order they are visited.
    if (object.isDefined())
    {
      list.add(object);
    }
    
    return 0;
  }

  /*
  ***
  *** <PrologModule>
  ***
  */

  @Override
  public PrologPredicate lookupPredicate(PrologFunctor functor)
  {
    long handle = PL.getPredicate(getHandle(), functor.getHandle());

    // A zero handle means the functor has no predicate in this module, which is reported as null
    // rather than as a wrapper.
    return handle == 0 ? null : new Predicate(database, handle);
  }

  @Override
  public PrologSystem getDatabase()
  {
    return database;
  }

  @Override
  public String getName() 
  {
    // The module name is the functor name read from the handle's pointer slot 0.
    return PL.getFunctorName(PL.peekPtr(getHandle(), 0));
  }

  @Override
  public int lookupFlag(String key, int mask)
  {
    return PL.useModule(getHandle(), key, mask);
  }

  @Override
  public PrologClause[] getSourceFiles()
  {
    // Source list is read from pointer slot 3 of the module handle; each entry is wrapped as a
    // ModuleRef.
    long[] array  = PL.peekList(getHandle(), 3);
    PrologClause[] result = new PrologClause[ array.length ];

    for (int index = 0; index < array.length; index++)
    {
      result[ index ] = new ModuleRef(getDatabase(), array[ index ]);
    }

    return result;
  }

  @Override
  public PrologPredicate[] getPredicates()
  {
    LinkedList result = new LinkedList();
    
    database.forEachPredicate(this, obj -> Module.collectMatching(result, obj));
    
    // The raw list is copied into a typed array. A module with no defined predicates gives a
    // zero-length array, not null.
    return (PrologPredicate[]) result.toArray(new PrologPredicate[0]);
  }

  @Override
  public void setDebugging(boolean flag)
  {
    // Bit value 2 is cleared first and set again only when flag is true, so the other bits in slot
    // 2 keep their values.
    int flags = PL.peekInt(getHandle(), 2) & ~2;
    
    if (flag)
    {
      flags |= 2;
    }
    
    PL.pokeInt(getHandle(), 2, flags);
  }

  /*
  ***
  *** <Object-Overrides>
  ***
  */
  
  @Override
  public String toString() 
  {
    return getName();
  }
  
  /* 
  ***
  *** <PrologModule>
  ***
  */
  
  @Override
  public int getPredicateCount()
  {
    // Same walk as getPredicates but only counting; the array holds the running total across
    // visitor calls.
    int[] result = new int[]{ 0 };
    
    database.forEachPredicate(this, obj -> Module.countMatching(result, obj));
    
    return result[ 0 ];
  }
  
}

// end-of-file
