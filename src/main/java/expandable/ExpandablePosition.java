/*
 * Value object naming one flat row: its type (2 for a group, 1 for a child), group index, child
 * index (-1 on a group row) and flat index. Instances come from obtain, which reuses one from a
 * static pool when the pool holds any, under a lock on the pool.
 */
package expandable;

import java.util.ArrayList;

public class ExpandablePosition {

    private static final ArrayList<ExpandablePosition> pool = new ArrayList<>(5);

    public int groupPos;
    public int childPos;
    int flatListPos;
    public int type;

    private ExpandablePosition() {

    }


    private static ExpandablePosition acquire() {
        synchronized (pool) {
            if (pool.size() > 0) {
                ExpandablePosition position = pool.remove(0);
                // Clears the reused instance's fields; obtain then overwrites every one of them.
                position.reset();
                return position;
            }
        }
        return new ExpandablePosition();
    }

    public static ExpandablePosition obtain(int type, int groupPos, int childPos, int flatListPos) {
        ExpandablePosition pos = acquire();
        pos.type = type;
        pos.groupPos = groupPos;
        pos.childPos = childPos;
        pos.flatListPos = flatListPos;
        return pos;
    }

    private void reset() {
        childPos = 0;
        groupPos = 0;
        flatListPos = 0;
        type = 0;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExpandablePosition that = (ExpandablePosition) o;

        // All four fields count, so the same group and child looked up at a different flat index
        // compare unequal.
        if (groupPos != that.groupPos) return false;
        if (childPos != that.childPos) return false;
        if (flatListPos != that.flatListPos) return false;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination over the same four fields that equals uses.
        int result = groupPos;
        result = 31 * result + childPos;
        result = 31 * result + flatListPos;
        result = 31 * result + type;
        return result;
    }


    @Override
    public String toString() {
        return "ExpandableListPosition{" +
                "groupPos=" + groupPos +
                ", childPos=" + childPos +
                ", flatListPos=" + flatListPos +
                ", type=" + type +
                '}';
    }
}
