/*
 * Reads one operator definition as a name, a priority and a type code.
 */
package prolog;

public interface PrologOperator {

  public int getPriority();

  public int getType();

  public String getName();
}
