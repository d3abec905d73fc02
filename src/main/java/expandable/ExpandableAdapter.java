/*
 * Flattens a list of groups into RecyclerView rows, with each group row followed by its child rows
 * while it is expanded. ExpandableState keeps the expanded flags and maps flat positions to group
 * and child indices. ExpandController flips a flag and calls back this adapter's
 * ItemChangeListener methods, which turn the range into RecyclerView notifications and
 * ExpandListener events. A click on a group row goes from GroupViewHolder to onGroupClick and then
 * to the controller, and view types 1 and 2 choose both the holder created and the bind method
 * run.
 */
package expandable;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import java.util.List;

public abstract class ExpandableAdapter<GVH extends ExpandableAdapter<?, ?>.GroupViewHolder, CVH extends ExpandableAdapter<?, ?>.ChildViewHolder>
        extends SelectableAdapter<ExpandableAdapter<?, ?>.ChildViewHolder>
        implements ItemChangeListener, GroupClickListener {

    /**
     * Replaced wholesale by setGroups; the controller holds a reference to it, so both must change
     * together.
     */
    public ExpandableState flatState;
    private ExpandController controller;
    private GroupClickListener groupClickListener;
    private ExpandListener expandListener;

    public ExpandableAdapter(List<? extends ExpandableItem> groups) {
        flatState = new ExpandableState(groups);
        controller = new ExpandController(flatState, this);
    }

    public List<? extends ExpandableItem> getItems() {
        return flatState.groups;
    }

    public boolean isExpanded(ExpandableItem item) {
        return controller.isGroupExpanded(item);
    }

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableItem group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableItem group);

    @Override
    public void onBindViewHolder(ExpandableAdapter<?, ?>.ChildViewHolder holder, int flatPos) {
        super.bindSelection(holder,flatPos);

        ExpandablePosition pos = flatState.getExpandablePosition(flatPos);
        ExpandableItem group = flatState.getItem(pos);
        // type 1 is a child row, type 2 a group row
        switch (pos.type) {
            case 1:
                // The casts hold because onCreateViewHolder built this holder for the same type
                // that getItemViewType reports for flatPos.
                onBindChildViewHolder((CVH) holder, flatPos, group, pos.childPos);
                break;
            case 2:
                GVH gvh = (GVH) holder;
                onBindGroupViewHolder(gvh, flatPos, group);
                // Replays the arrow animation on every bind so a recycled indicator matches the
                // group's current flag.
                if (isExpanded(group)) {
                    gvh.animateExpand();
                } else {
                    gvh.animateCollapse();
                }
                break;
        }

        super.bindSelection(holder,flatPos);
    }

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    @Override
    public ExpandableAdapter<?, ?>.ChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return onCreateChildViewHolder(parent, viewType);
            case 2:
                GVH gvh = onCreateGroupViewHolder(parent, viewType);
                // Only group holders get this hook, so a click on a child row only updates the
                // selection.
                gvh.setClickListener(this);
                return gvh;
            default:
                throw new IllegalArgumentException("viewType is not valid");
        }
    }


    public void setGroups(List<? extends ExpandableItem> newItems) {
        // All groups start collapsed again because the new state is built with fresh flags.
        flatState = new ExpandableState(newItems);
        controller = new ExpandController(flatState, this);
        notifyDataSetChanged();
    }

    public boolean toggleGroup(int flatPos) {
        return controller.toggleGroup(flatPos);
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        // The outer listener only observes; the value returned is the controller's, the expanded
        // state before the toggle.
        if (groupClickListener != null) groupClickListener.onGroupClick(flatPos);
        return controller.toggleGroup(flatPos);
    }

    @Override
    public void onItemRangeInserted(int offset, int itemCount) {
        // offset - 1 is the group row itself, and rebinding it replays the indicator animation.
        // With no children (itemCount 0) only that row changes and ExpandListener is not called,
        // since offset would then point at the next group's row.
        notifyItemChanged(offset - 1);
        if (itemCount > 0) {
            notifyItemRangeInserted(offset, itemCount);
            if (expandListener != null) {
                int groupPos = flatState.getExpandablePosition(offset).groupPos;
                expandListener.onGroupExpanded(getItems().get(groupPos));
            }
        }
    }

    @Override
    public void onItemRangeRemoved(int offset, int itemCount) {
        notifyItemChanged(offset - 1);
        if (itemCount > 0) {
            notifyItemRangeRemoved(offset, itemCount);
            if (expandListener != null) {
                // After a collapse the children are gone, so the group is looked up at its own row
                // rather than at offset.
                int groupPos = flatState.getExpandablePosition(offset - 1).groupPos;
                expandListener.onGroupCollapsed(getItems().get(groupPos));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Walks every group on each call, so the cost grows with the number of groups.
        return flatState.getFlatCount();
    }

    @Override
    public int getItemViewType(int flatPos) {
        return flatState.getExpandablePosition(flatPos).type;
    }

    public class ChildViewHolder extends SelectableAdapter<?>.SelectableViewHolder {

        public ChildViewHolder(View itemView) {
            super(itemView);
        }

    }

    public abstract class GroupViewHolder extends ChildViewHolder implements View.OnClickListener {

        private GroupClickListener clickListener;
        private ImageView indicator;

        public GroupViewHolder(View itemView) {
            super(itemView);
            // A row click first updates the selection in SelectableViewHolder, then reaches
            // onClick here.
            setItemClickListener(this);
        }

        /**
         * Turns the indicator from 180 back to 360 degrees about its centre in 300 ms, and
         * fillAfter keeps the final angle; setIndicator must have been called first.
         */
        public void animateCollapse() {
            RotateAnimation ra = new RotateAnimation(180, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            ra.setDuration(300);
            ra.setFillAfter(true);
            indicator.setAnimation(ra);
        }

        /**
         * The reverse turn, ending at 180 degrees, which marks an open group.
         */
        public void animateExpand() {
            RotateAnimation ra = new RotateAnimation(360, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            ra.setDuration(300);
            ra.setFillAfter(true);
            indicator.setAnimation(ra);
        }

        public void setIndicator(ImageView indicator) {
            this.indicator = indicator;
        }

        public void setClickListener(GroupClickListener listener) {
            clickListener = listener;
        }

        @Override
        public void onClick(View v) {
            // A row has no position (-1) between a change of the groups and the next layout.
            int position = getAdapterPosition();
            if (clickListener != null && position >= 0) {
                clickListener.onGroupClick(position);
            }
        }
    }
}
