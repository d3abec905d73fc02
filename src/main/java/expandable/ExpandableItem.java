package expandable;

/**
 * A group row of an ExpandableAdapter.
 */
public interface ExpandableItem {
    int getChildCount();
}
