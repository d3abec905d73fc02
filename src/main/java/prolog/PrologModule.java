/*
 * Gives access to one module of a PrologSystem: its name, its predicates and their count,
 * predicate lookup by functor, flag lookup, source files and a debugging switch.
 */
package prolog;

public interface PrologModule extends PrologObject {

  public PrologPredicate lookupPredicate(PrologFunctor functor);

  public PrologSystem getDatabase();

  public String getName();

  public int lookupFlag(String name, int n);

  public PrologClause[] getSourceFiles();

  public PrologPredicate[] getPredicates();

  public void setDebugging(boolean enabled);

  public int getPredicateCount();
}
