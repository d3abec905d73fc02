package app.debug.thread;

import java.util.HashSet;
import java.util.Set;

import app.debug.api.DebugElement;
import app.debug.api.DebugTarget;
import app.debug.api.DebugThread;
import app.debug.api.StackFrame;
import app.debug.core.EventHub;
import app.debug.core.MessageEvent;
import app.debug.core.MessageListener;
import app.debug.ui.ProcessRegistry;
import expandable.TreeNode;

/**
 * The tree of debug targets, their threads and frames, and the selected element. It is rebuilt on
 * each event of a debug element; then the thread listeners are told.
 */
public class DebugState implements MessageListener, ThreadInfo {
    private TreeNode root = new TreeNode(null);
    private Object key;

    public DebugState() {
        EventHub.getInstance().addMessageListener(this);
    }

    public static DebugState getInstance() {
        return EventHub.getInstance().getDebugState();
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public Object getKey() {
        return key;
    }

    public void select(DebugElement element) {
        key = element;
    }

    public DebugThread getThread() {
        return app.debug.model.DebugElement.toThread(key);
    }

    public StackFrame getFrame() {
        return app.debug.model.DebugElement.toStackFrame(key);
    }

    /** Rebuilds the tree and tells the listeners, leaving the selection as it is. */
    public void refresh() {
        rebuild();
        notifyListeners(new ThreadEvent(16, key));
    }

    @Override
    public void onMessage(MessageEvent e) {
        Object source = e.getSource();
        if (!(source instanceof DebugElement))
            return;
        rebuild();
        int flags = e.getType();
        if (flags == 2 && source instanceof DebugThread) {
            // A suspended thread selects its top frame, or itself when it has none.
            StackFrame top = ((DebugThread) source).getTopFrame();
            key = top != null ? top : source;
            flags |= 0x20;
        } else if (flags == 1 || flags == 8) {
            key = source;
            flags |= 0x20;
        }
        notifyListeners(new ThreadEvent(flags, key));
    }

    private void notifyListeners(ThreadEvent event) {
        EventHub.getInstance().notifyThreadListeners(event, this);
        event.applyFilter(0);
    }

    /**
     * Builds a new tree of targets, threads and frames. A target or thread keeps the expanded
     * flag it had in the old tree.
     */
    private void rebuild() {
        Set<Object> collapsed = new HashSet<>();
        collectCollapsed(root, collapsed);
        TreeNode newRoot = new TreeNode(null);
        for (DebugTarget target : ProcessRegistry.getInstance().getDebugTargets()) {
            TreeNode targetNode = newChild(newRoot, target, collapsed);
            for (DebugThread thread : target.getThreads()) {
                TreeNode threadNode = newChild(targetNode, thread, collapsed);
                for (StackFrame frame : thread.getStackFrames())
                    threadNode.addChild(new TreeNode(frame));
            }
        }
        root = newRoot;
    }

    private static TreeNode newChild(TreeNode parent, Object data, Set<Object> collapsed) {
        TreeNode node = new TreeNode(data);
        node.setExpanded(!collapsed.contains(data));
        parent.addChild(node);
        return node;
    }

    private static void collectCollapsed(TreeNode node, Set<Object> collapsed) {
        for (TreeNode child : node.getChildren()) {
            if (!child.isExpanded())
                collapsed.add(child.getData());
            collectCollapsed(child, collapsed);
        }
    }
}
