/*
 * Node of a mutable tree holding one data object, a parent link and an ordered child list, with an
 * expanded flag that TreeAdapter reads. New nodes start expanded. Equality and hashing go by data,
 * while findChild, findNode and path lookup match data by reference. A lookup can therefore miss a
 * node that equals would accept.
 */
package expandable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TreeNode {

    private final List<TreeNode> children;

    private final Object data;
    private boolean expanded;
    private TreeNode parent;

    public TreeNode(Object data) {
        children = new ArrayList<>();
        expanded = true;
        this.data = data;
    }

    private TreeNode descend(TreePath path, int level) {
        // Each level of the path names the data of one child. The empty path returns this node,
        // and the first missing step returns null.
        if (level == path.size()) {
            return this;
        }
        Object item = path.getNode(level);
        TreeNode child = findChild(item);
        if (child != null) {
            return child.descend(path, level + 1);
        }
        return null;
    }

    public void addChild(TreeNode child) {
        children.add(child);
        child.setParent(this);
    }

    public TreeNode findByPath(TreePath path) {
        return descend(path, 0);
    }

    public TreeNode findChild(Object item) {
        for (TreeNode child : children) {
            Object childData = child.getData();
            if (childData == item) {
                return child;
            }
        }
        return null;
    }

    public TreeNode findNode(Object item) {
        // Searches depth-first, this node before its children, and returns the first match.
        if (getData() == item) return this;
        for (TreeNode child : children) {
            TreeNode node = child.findNode(item);
            if (node != null) return node;
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TreeNode) {
            TreeNode that = (TreeNode) obj;
            return Objects.equals(this.data, that.data);
        }
        return false;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public int getLevel() {
        // Walks up the parent links; a node without a parent is level 0.
        return isRoot() ? 0 : parent.getLevel() + 1;
    }

    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(data);
    }

    public Object getData() {
        return data;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public void removeChild(TreeNode child) {
        // List.remove uses equals, so the first child with equal data is removed, and its parent
        // link is left unchanged.
        children.remove(child);
    }

    public void clearChildren() {
        children.clear();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }
}
