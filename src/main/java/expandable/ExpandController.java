/*
 * Flips a group's expanded flag in the shared ExpandableState and reports that group's child rows
 * as inserted or removed to the ItemChangeListener, which is the owning ExpandableAdapter.
 */
package expandable;

public class ExpandController {

    private final ExpandableState state;
    private final ItemChangeListener listener;

    public ExpandController(ExpandableState state, ItemChangeListener listener) {
        this.state = state;
        this.listener = listener;
    }

    private void collapseGroup(ExpandablePosition pos) {
        state.expanded[pos.groupPos] = false;
        if (listener != null) {
            // The offset depends only on earlier groups, so changing this group's flag first does
            // not move it; the +1 skips the group's own row.
            int offset = state.getGroupOffset(pos) + 1;
            ExpandableItem item = state.groups.get(pos.groupPos);
            int size = item.getChildCount();
            listener.onItemRangeRemoved(offset, size);
        }
    }

    private void expandGroup(ExpandablePosition pos) {
        state.expanded[pos.groupPos] = true;
        if (listener != null) {
            int offset = state.getGroupOffset(pos) + 1;
            ExpandableItem item = state.groups.get(pos.groupPos);
            int size = item.getChildCount();
            listener.onItemRangeInserted(offset, size);
        }
    }

    public boolean isGroupExpanded(ExpandableItem item) {
        int index = state.groups.indexOf(item);
        // An item not in groups gives index -1 and an ArrayIndexOutOfBoundsException.
        return state.expanded[index];
    }

    public boolean toggleGroup(int flatPos) {
        ExpandablePosition pos = state.getExpandablePosition(flatPos);
        boolean isExpanded = state.expanded[pos.groupPos];
        if (isExpanded) collapseGroup(pos);
        else expandGroup(pos);
        // Returns the state before the toggle: true means the group was just collapsed.
        return isExpanded;
    }
}
