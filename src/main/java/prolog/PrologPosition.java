package prolog;

/**
 * Returned by PrologStream.getPosition and getMarker, and accepted by setPosition.
 */
public interface PrologPosition {
  public int getLine();

  public int getColumn();

  public int getOffset();

  public int getCharCount();
}
