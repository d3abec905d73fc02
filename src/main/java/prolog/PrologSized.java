/*
 * Adds a size to a PrologObject; forEachClause hands clauses to its visitor in this form.
 */
package prolog;

public interface PrologSized extends PrologObject {
  public int getSize();
}
