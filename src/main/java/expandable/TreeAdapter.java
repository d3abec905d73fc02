/*
 * Shows a tree of TreeNode as a flat list in which visibleNodes holds the root's descendants in
 * depth-first order, skipping the children of collapsed nodes. The root itself is never a row.
 * expand and collapse splice a node's visible descendants in or out, notify RecyclerView of that
 * range, set the node's flag and shift the selection so it stays on the same node. The view type
 * of a row is its node's depth, which is 1 for the root's children.
 */
package expandable;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class TreeAdapter<VH extends TreeAdapter<?>.TreeViewHolder>
        extends SelectableAdapter<VH> {

    private final List<TreeNode> visibleNodes;

    public TreeAdapter(TreeNode rootNode) {
        visibleNodes = new ArrayList<>();
        addNodes(rootNode.getChildren());
    }

    /**
     * 返回展开的孩子数
     */
    private int insertChildren(TreeNode node, int visiblePos) {
        int count = 0;
        for (TreeNode child : node.getChildren()) {
            // Example: children A (expanded, with children A1 and A2) and B inserted at p give A
            // at p, A1 at p+1, A2 at p+2 and B at p+3, returning 4.
            visibleNodes.add(count + visiblePos, child);
            count++;
            if (child.isExpanded()) {
                int sum = insertChildren(child, visiblePos + count);
                count += sum;
            }
        }
        return count;
    }

    private void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            visibleNodes.add(node);
            if (node.hasChildren() && node.isExpanded()) {
                addNodes(node.getChildren());
            }
        }
    }

    /**
     * 返回展开的孩子数
     */
    private int removeVisibleChildren(TreeNode node) {
        List<TreeNode> children = node.getChildren();
        // Counts all direct children plus, through recursion, the visible descendants of expanded
        // ones, matching what insertChildren added.
        int count = children.size();
        // The children themselves go, not other rows whose data is equal.
        visibleNodes.removeIf(row -> children.stream().anyMatch(child -> child == row));
        for (TreeNode child : children) {
            if (child.isExpanded()) {
                int sum = removeVisibleChildren(child);
                count += sum;
            }
        }
        return count;
    }

    public void collapse(TreeNode node) {
        // indexOf uses TreeNode.equals, which compares data, so the first row with equal data is
        // taken.
        int visiblePos = visibleNodes.indexOf(node);
        int count = removeVisibleChildren(node);
        notifyItemRangeRemoved(visiblePos + 1, count);
        node.setExpanded(false);
        //keep the selected node from shifting
        int selPos = getSelectedPosition();
        if (selPos > visiblePos) {
            if (selPos < visiblePos + count) {
                // Example: node at 2 with 3 rows removed, a selection of 7 becomes 4.
                setSelectedPosition(visiblePos);
            } else {
                setSelectedPosition(selPos - count);
            }
        }
    }

    public void expand(TreeNode node) {
        int visiblePos = visibleNodes.indexOf(node);
        int added = insertChildren(node, visiblePos + 1);
        notifyItemRangeInserted(visiblePos + 1, added);
        node.setExpanded(true);
        //keep the selected node from shifting
        int selPos = getSelectedPosition();
        if (selPos > visiblePos) {
            // Example: node at 2 with 3 rows added, a selection of 5 becomes 8.
            setSelectedPosition(selPos + added);
        }
    }

    public TreeNode getNodeAt(int visiblePos) {
        return visibleNodes.get(visiblePos);
    }


    public int indexOfNode(TreeNode node) {
        return visibleNodes.indexOf(node);
    }

    public void bindNodeSelection(VH holder, int pos) {
        super.bindSelection(holder,pos);
    }

    /**
     * Rebuilds the rows from the new root; the selected index is kept as it is.
     */
    public void setRootNode(TreeNode node) {
        visibleNodes.clear();
        addNodes(node.getChildren());
        notifyDataSetChanged();
    }

    public void toggleNode(TreeNode node) {
        if (node.isExpanded()) {
            collapse(node);
        } else {
            expand(node);
        }
    }

    @Override
    public int getItemCount() {
        return visibleNodes.size();
    }

    @Override
    public int getItemViewType(int position) {
        TreeNode node = getNodeAt(position);
        return node.getLevel();
    }

    public class TreeViewHolder extends SelectableAdapter<?>.SelectableViewHolder {

        public TreeViewHolder(View itemView) {
            super(itemView);
        }
    }
}
