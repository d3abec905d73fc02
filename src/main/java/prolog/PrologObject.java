/*
 * Base for handle-backed objects, with existence and validity checks and error codes with text.
 */
package prolog;

public interface PrologObject {

  public boolean exists();

  public int getError();

  public String getErrorString(int error);

  public long getHandle();

  public boolean isValid();
}
