package prolog;

/**
 * Returned by PrologModule.lookupPredicate and getPredicates, and visited by forEachPredicate.
 */
public interface PrologPredicate extends PrologObject {

  public int getFrameCount();

  public long getArgument(int n);

  public PrologFunctor getAtom();

  public PrologModule getModule();

  public int getPredicateArity();

  public String getFunctorName();

  public PrologClause[] getClauses();

  public boolean isDynamic();

  public int getClauseCount();
}
