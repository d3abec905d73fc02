/*
 * Runs execute on an engine tied to a PrologSystem; release it with destroy.
 */
package prolog;

public interface PrologRunner extends PrologObject {

  public int execute(int n, int n2, int n3, int mode);

  public void destroy();

  public PrologSystem getDatabase();

  public PrologEngine getEngine();
}
