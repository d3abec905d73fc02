/*
 * Holds one value of any type; forEachOperand hands values to its visitor in this form.
 */
package prolog;

public interface PrologValueHolder {
  public Object getValue();
}
