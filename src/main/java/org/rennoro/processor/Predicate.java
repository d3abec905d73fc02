/*
 * Wraps a native predicate handle and reads its functor, module, flags and source files from fixed
 * slots of that handle on every call. Clause data comes from the database's forEachClause walk,
 * which is used to count clauses, to sum their code sizes or to stop at the n-th clause. Display
 * text prefixes the module for goal text unless the module is user, and for toString unless it is
 * system or user.
 */
package org.rennoro.processor;

import prolog.PrologClause;
import prolog.PrologFunctor;
import prolog.PrologModule;
import prolog.PrologPredicate;
import prolog.PrologSized;
import prolog.PrologSystem;
import prolog.PrologTerm;
import prolog.PrologVisitor;

public class Predicate 
  extends Element 
  implements PrologPredicate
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
  
  protected Predicate(PrologSystem database, long handle) 
  { 
    super(handle); 
    this.database = database;
  }

  /*
  ***
  *** <helpers>
  ***
  */
  
  private String getModuleName()
  {
    return getModule().getName();
  }

  /**
   * The visitor always returns 0, unlike the one in getClauseAddress, which returns 1 at its
   * match.
   */
  private static int countClauses(int[] result, PrologSized object)
  {
    result[ 0 ] ++;
    return 0;
  }

  private static int sumClauseSizes(int[] result, PrologSized object)
  {
    result[ 0 ] += object.getSize();
    return 0;
  }
  
  private boolean isNonSystem()
  {
    // Reads the module name through a fresh Module wrapper on each call.
    String name = getModuleName();
    
    return !(name.equals("system") || name.equals("user"));
  }

  /*
  ***
  *** <PrologPredicate>
  ***
  */
  
  @Override
  public int getCodeSize() 
  {
    int result = 0;
    int flags = getFlags();
    
    // Clause sizes are summed only when flag bit 0x20 is set; otherwise 0 is returned without
    // walking the clauses.
    if ((flags & 0x20) != 0)
    {
      int[] total = new int[]{ 0 };
      
      database.forEachClause(this, obj -> Predicate.sumClauseSizes(total, obj));
      
      result = total[ 0 ];
    }
    
    return result;
  }
  
  @Override
  public long getClauseAddress(int index)
  {
    final long[] result = new long[]{ 0 };
    
    database.forEachClause(this, new PrologVisitor<PrologSized>()
    {
      
      // The counter reaches 1 on the first visit, so index is one-based: index 1 selects the first
      // clause, and index 0 or anything past the clause count leaves the result at 0.
      int count;
      
      @Override
      public int visit(PrologSized object)
      {
        count ++;
        
        if (count == index)
        {
          // The returned address is pointer slot 1 of the matched clause's handle.
          result[ 0 ] = PL.peekPtr(object.getHandle(), 1);
          
          return 1;
        }
        
        return 0;
      }
      
    });
    
    return result[ 0 ];
  }
  
  @Override
  public PrologModule getModule()
  {
    // Builds a new Module wrapper from pointer slot 1 on each call, so two calls give distinct
    // objects for the same module.
    return new Module(database, PL.peekPtr(getHandle(), 1));
  }

  @Override
  public int getClauseCount() 
  {
    int[] count = new int[]{ 0 };
    
    database.forEachClause(this, obj -> Predicate.countClauses(count, obj));
    
    return count[ 0 ];
  }

  @Override
  public String getGoalText() 
  {
    String moduleName = getModule().getName();
    
    // A predicate in user prints as a bare head such as foo($VAR(0)). Any other predicate is
    // wrapped as Module:Head through the ':'/2 term below.
    if (moduleName.equals("user"))
    {
      return getFunctor().formatTerm(database);
    }
    
    PrologTerm module = database.newTerm().makeAtom(moduleName);
    PrologFunctor functor = getFunctor();
    int arity = functor.getArity();
    PrologTerm[] array = new PrologTerm[ arity ];
    
    for (int index = 0; index < array.length; index++)
    {
      array[ index ] = database.newTerm("$VAR", 1, new PrologTerm[]{ database.newTerm(index) });
    }
    
    PrologTerm head = database.newTerm(functor.getName(), arity, array);
    PrologTerm pred = database.newTerm(":", 2, new PrologTerm[]{ module, head });
    
    return pred.getText();
  }

  @Override
  public PrologClause[] getSourceFiles() 
  {
    // Unlike Module, which reads slot 3, the source entries here come from pointer slot 2.
    long[] array  = PL.peekList(getHandle(), 2);
    PrologClause[] result = new PrologClause[ array.length ];

    for (int index = 0; index < array.length; index++)
    {
      result[ index ] = new ModuleRef(database, array[ index ]);
    }

    return result;
  }

  @Override
  public boolean isDefined() 
  {
    // Any bit in mask 0x2f marks the predicate as defined. Flags 0x10 give false because that bit
    // is outside the mask, while 0x12 give true.
    return (getFlags() & 0x2f) != 0;
  }

  @Override
  public Functor getFunctor() 
  {
    return new Functor(PL.peekPtr(getHandle(), 0));
  }

  /*
  ***
  *** <Object-Overrides>
  ***
  */
  
  @Override
  public String toString() 
  {
    String indicator = getFunctor().toString();
    
    // Modules other than system and user prefix the indicator, so a predicate in lists shows as
    // lists:append/3 while a user one shows as append/3.
    if (isNonSystem())
    {
      return getModuleName() + ':' + indicator;
    }
    
    return indicator;
  }
  
  /*
  ***
  *** <PrologPredicate>
  ***
  */

  @Override
  public int getFlags() 
  {
    // Flags are read fresh on each call, so isDefined and getCodeSize always see the current
    // native state.
    return PL.peekByte(getHandle(), 4, 0);
  }

}

// end-of-file
