/*
 * Pairs a statistic's name with a value that may be of any object type.
 */
package prolog;

public interface PrologStatistic {

  public String getName();

  public Object getValue();
}
