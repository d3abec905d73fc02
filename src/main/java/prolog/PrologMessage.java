package prolog;

/**
 * Returned by PrologStream.scanToken, pairing a token code with the token's text.
 */
public interface PrologMessage {
  public int getCode();

  public String getMessage();
}
