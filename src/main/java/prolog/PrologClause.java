package prolog;

/**
 * Returned by PrologPredicate.getSourceFiles and by PrologModule.getSourceFiles.
 */
public interface PrologClause extends PrologObject {

  public String getName();
}
