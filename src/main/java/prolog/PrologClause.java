package prolog;

/**
 * Returned by PrologPredicate.getClauses and by PrologModule.getExports.
 */
public interface PrologClause extends PrologObject {

  public String getName();
}
