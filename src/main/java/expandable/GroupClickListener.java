/*
 * Receives the flat position of a clicked group row; ExpandableAdapter returns whether that group
 * was expanded before it toggled it.
 */
package expandable;

public interface GroupClickListener {

    boolean onGroupClick(int flatPos);
}
