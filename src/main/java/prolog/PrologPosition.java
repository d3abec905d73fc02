/*
 * Holds a stream position as byte count, character count, line number and line position.
 */
package prolog;

public interface PrologPosition {
  public int getByteCount();

  public int getLineNumber();

  public int getLinePosition();

  public int getCharCount();
}
