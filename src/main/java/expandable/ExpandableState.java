/*
 * Maps between flat RecyclerView positions and group/child indices for a list of groups, with one
 * expanded flag per group. A group occupies one row when collapsed and its child count plus one
 * when expanded. Every lookup sums those sizes from the first group, so each call is linear in the
 * group count. The flags array is sized once from the list, so the list's length must not change
 * while this state is in use.
 */
package expandable;

import java.util.List;

public class ExpandableState {

    public List<? extends ExpandableItem> groups;
    public boolean[] expanded;

    public ExpandableState(List<? extends ExpandableItem> groups) {
        this.groups = groups;
        expanded = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            expanded[i] = false;
        }
    }

    private int flatSizeOf(int groupPos) {
        boolean isExpanded = expanded[groupPos];
        if (isExpanded) {
            ExpandableItem item = groups.get(groupPos);
            return item.getChildCount() + 1;
        } else {
            return 1;
        }
    }

    public ExpandableItem getItem(ExpandablePosition pos) {
        return groups.get(pos.groupPos);
    }

    public int getFlatPosition(int groupPos, int childPos) {
        int count = 0;
        for (int i = 0; i < groupPos; i++) {
            count += flatSizeOf(i);
        }
        // The +1 skips the group row, so a childPos of -1 gives the group row itself.
        return count + childPos + 1;
    }

    public int toFlatPosition(ExpandablePosition pos) {
        int groupPos = pos.groupPos;
        int childPos = pos.childPos;
        int count = 0;
        for (int i = 0; i < groupPos; i++) {
            count += flatSizeOf(i);
        }
        return count + childPos + 1;
    }

    public int getGroupFlatOffset(int groupPos) {
        int count = 0;
        for (int i = 0; i < groupPos; i++) {
            count += flatSizeOf(i);
        }
        return count;
    }

    public int getGroupOffset(ExpandablePosition pos) {
        int groupPos = pos.groupPos;
        int count = 0;
        for (int i = 0; i < groupPos; i++) {
            count += flatSizeOf(i);
        }
        return count;
    }

    /**
     * Example with group 0 expanded over 2 children and group 1 collapsed: flat 2 gives child 1 of
     * group 0, and flat 4 gives the row of group 2. A position past the last row throws.
     */
    public ExpandablePosition getExpandablePosition(int flatPos) {
        int pos = flatPos;
        for (int i = 0; i < groups.size(); i++) {
            int size = flatSizeOf(i);
            // type 2 marks a group row, type 1 a child row
            if (pos == 0) {
                return ExpandablePosition.obtain(2, i, -1, flatPos);
            } else if (pos < size) {
                return ExpandablePosition.obtain(1, i, pos - 1, flatPos);
            }
            pos -= size;
        }
        throw new RuntimeException("Unknown state");
    }

    public int getFlatCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += flatSizeOf(i);
        }
        return count;
    }
}
