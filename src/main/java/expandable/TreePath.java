/*
 * Fixed-length sequence of non-null keys locating a node from a root, as TreeNode.findByPath walks
 * it. Equality is element-wise with equals, and matches and computeHash can instead delegate each
 * element to a KeyHasher.
 */
package expandable;

import util.KeyHasher;

import java.util.Objects;

public final class TreePath {

    public static final TreePath EMPTY = new TreePath(new Object[0]);

    private int hash;
    private final Object[] path;

    public TreePath(Object[] path) {
        Objects.requireNonNull(path);
        for (Object item : path) {
            Objects.requireNonNull(item);
        }
        // The array is kept as given, not copied, and the hash is cached, so callers must not
        // change it afterwards.
        this.path = path;
    }

    public boolean matches(TreePath otherPath, KeyHasher hasher) {
        if (otherPath == null || this.path.length != otherPath.path.length) {
            return false;
        }
        for (int i = 0; i < path.length; i++) {
            if (hasher == null) {
                if (!path[i].equals(otherPath.path[i])) {
                    return false;
                }
            } else if (!hasher.matches(path[i], otherPath.path[i])) {
                return false;
            }
        }
        return true;
    }

    public Object getLast() {
        if (path.length == 0) {
            return null;
        }
        return path[path.length - 1];
    }

    public Object getNode(int index) {
        return path[index];
    }

    public int size() {
        return path.length;
    }

    public int computeHash(KeyHasher hasher) {
        int hash = 0;
        for (Object item : path) {
            int h = hasher == null ? item.hashCode() :
                    hasher.hash(item);
            // Summing makes the hash order-independent: [a, b] and [b, a] hash alike though they
            // are unequal.
            hash += h;
        }
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TreePath)) {
            return false;
        }
        return matches(((TreePath) obj), null);
    }

    @Override
    public int hashCode() {
        // 0 marks "not computed", so a path whose sum is 0, such as EMPTY, is recomputed on every
        // call.
        if (hash == 0) {
            hash = computeHash(null);
        }
        return hash;
    }
}
