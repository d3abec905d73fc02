package prolog;

/**
 * Returned by PrologSystem.getDebugInfo for a code address and a context.
 */
public interface PrologCursor {

  public int getClauseIndex();

  public long getAddress();

  public PrologPredicate getPredicate();
}
