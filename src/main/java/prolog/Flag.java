package prolog;

/**
 * A named setting of a PrologSystem or PrologEngine, as listed by their forEachFlag.
 */
public interface Flag {
  public String getName();

  public String getValue();
}
