package expandable;

/**
 * Fired only when the toggled group has at least one child.
 */
public interface ExpandListener {
    void onGroupCollapsed(ExpandableGroup group);

    void onGroupExpanded(ExpandableGroup group);
}
