/*
 * Exposes one entry of PrologEngine.getFrames: its level, code address, context, flags and term,
 * plus several boolean markers.
 */
package prolog;

public interface PrologFrame extends PrologObject {

  public boolean isFlagged();

  public boolean isNegated();

  public long getCodeAddress();

  public int getFlags();

  public boolean isBoundary();

  public int getLevel();

  public long getContext();

  public boolean isCurrent();

  public boolean isLast();

  public PrologTerm getTerm();
}
