/*
 * Notified by ExpandableAdapter after a group's child rows are inserted or removed; a group with
 * no children triggers neither call.
 */
package expandable;

public interface ExpandListener {
    void onGroupCollapsed(ExpandableItem group);

    void onGroupExpanded(ExpandableItem group);
}
