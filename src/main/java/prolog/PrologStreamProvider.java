/*
 * Callbacks for raw stream input and output: read and write take a byte buffer and a count, and
 * control takes the four position counts.
 */
package prolog;

public interface PrologStreamProvider {

  public int control(int byteCount, int charCount, int lineNumber, int linePosition);

  public int write(byte[] array, int n);

  public int read(byte[] array, int n);

  public int close();
}
