/*
 * Wraps one Prolog stream. It can be opened or created by name, mode and options, or set up as a
 * buffer stream. It can then read and write terms, tokens and text, report or move its position,
 * and be closed with options. Most operations return an int status. addProvider and removeProvider
 * attach and detach PrologStreamProvider callbacks.
 */
package prolog;

public interface PrologStream extends PrologObject {

  public void addProvider(PrologStreamProvider provider);

  public int atEndOfStream();

  public int close(int options);

  public int create(String name, int mode, int options);

  public int flushOutput();

  public int getCharCount();

  public PrologPosition getMarker(int index);

  public String getName();

  public PrologPosition getPosition();

  public int getToken();

  public int nl();

  public int open(String name, int mode, int options);

  public int openBufferStream(String name, int bufferSize);

  public PrologTerm readTerm(int options);

  public PrologTerm readTerm(int options, PrologTerm[] varNames);

  public void removeProvider(PrologStreamProvider provider);

  public PrologMessage scanToken();

  public void setConsole(PrologStream stream);

  /**
   * Takes the same four counts that PrologPosition reports, in byte, character, line number and
   * line position order.
   */
  public int setPosition(int byteCount, int charCount, int lineNumber, int linePosition);

  public int setPosition(PrologPosition position);

  public int sputs(String text);

  public int writeTerm(PrologTerm term, int priority, int flags);
}
