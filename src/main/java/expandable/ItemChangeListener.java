/*
 * ExpandController reports a group's child rows here, starting at the row right after the group
 * row.
 */
package expandable;

public interface ItemChangeListener {

    void onItemRangeInserted(int positionStart, int itemCount);

    void onItemRangeRemoved(int positionStart, int itemCount);
}
