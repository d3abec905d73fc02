/*
 * Wraps a native functor handle and reads its name and arity on each call instead of caching them.
 * Functors sort by name first and then by arity. formatTerm builds a sample head with one numbered
 * placeholder per argument and returns its text for display.
 */
package org.rennoro.processor;

import prolog.PrologFunctor;
import prolog.PrologSystem;
import prolog.PrologTerm;

public class Functor 
  extends Element
  implements PrologFunctor
{

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected Functor(long handle)
  { 
    super(handle); 
  }

  /*
  ***
  *** <Object-Overrides>
  ***
  */
  
  @Override
  public String toString() 
  {
    return getName() + '/' + getArity();
  }

  /*
  ***
  *** <PrologFunctor>
  ***
  */

  @Override
  public int compareWith(PrologFunctor object) 
  {
    // Name decides first and arity only breaks ties, so foo/3 sorts before zoo/1, and foo/1 sorts
    // before foo/2.
    int result = getName().compareTo(object.getName());

    if (result != 0) return result;
    
    return Integer.compare(getArity(), object.getArity());
  }
  
  @Override
  public boolean matches(String name, int arity)
  {
    // Arity is checked first, so the string compare is skipped when arities differ. name must be
    // non-null.
    return (getArity() == arity) && name.compareTo(getName()) == 0;
  }

  @Override
  public int getArity() 
  {
    return PL.getFunctorArity(getHandle());
  }

  @Override
  public String getName() 
  {
    return PL.getFunctorName(getHandle());
  }

  public String formatTerm(PrologSystem database)
  {
    // Each argument becomes a $VAR(index) term, so arity 2 gives name($VAR(0),$VAR(1)) as the term
    // to print.
    PrologTerm[] array = new PrologTerm[ getArity() ];
    
    for (int index = 0; index < array.length; index++)
    {
      array[ index ] = database.newTerm("$VAR", 1, new PrologTerm[]{ database.newTerm(index) });
    }
    
    PrologTerm toFormat = database.newTerm(getName(), getArity(), array);
    
    return toFormat.getText();
  }
  
}

// end-of-file
