/*
 * Describes one predicate: its functor, its module, its clause count and clause addresses by
 * index, its code size and flags, whether it is defined, and its source files.
 */
package prolog;

public interface PrologPredicate extends PrologObject {

  public int getCodeSize();

  public long getClauseAddress(int n);

  public PrologFunctor getFunctor();

  public PrologModule getModule();

  public int getClauseCount();

  public String getGoalText();

  public PrologClause[] getSourceFiles();

  public boolean isDefined();

  public int getFlags();
}
