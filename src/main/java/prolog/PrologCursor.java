package prolog;

/**
 * Returned by PrologSystem.getDebugInfo for a procedure and a long.
 */
public interface PrologCursor {

  public int getCount();

  public long getAddress();

  public PrologPredicate getPredicate();
}
