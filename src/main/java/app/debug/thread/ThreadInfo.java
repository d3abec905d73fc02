package app.debug.thread;

import expandable.TreeNode;

/**
 * What a ThreadListener may read of the debug state that notified it.
 */
public interface ThreadInfo {
    TreeNode getRoot();

    Object getKey();
}
