/*
 * Identifies a functor by name and arity, with ordering and matching helpers.
 */
package prolog;

public interface PrologFunctor extends PrologObject {

  public int compareWith(PrologFunctor functor);

  public boolean matches(String name, int arity);

  public int getArity();

  public String getName();
}
