/*
 * Receives each element of a forEach walk and returns an int result.
 */
package prolog;

public interface PrologVisitor<Element> {
  public int visit(Element element);
}
