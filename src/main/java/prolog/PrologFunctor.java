package prolog;

/**
 * Returned by PrologSystem.addFunctor and passed to PrologModule.lookupPredicate.
 */
public interface PrologFunctor extends PrologObject {

  public int compareWith(PrologFunctor functor);

  public boolean hasProperty(String text, int info);

  public int getIndex();

  public String getName();
}
