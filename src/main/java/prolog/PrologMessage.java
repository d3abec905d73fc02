package prolog;

/**
 * Returned by PrologStream.scanToken, pairing an int severity with message text.
 */
public interface PrologMessage {
  public int getSeverity();

  public String getMessage();
}
