/*
 * Shows the debug session as an expandable tree of targets, threads and stack frames in a
 * RecyclerView, and keeps the tree's selected row in step with the shared debug state. The view
 * gets a NodeAdapter over the root of the EventHub debug state. Thread events, and control events
 * that carry a DebugElement and come from another source, schedule a refresh. refreshContent
 * re-roots the adapter and selects the node for the state's key. Choosing a row writes its element
 * back into the debug state and posts it with this page as the source, which onEvent then skips.
 */
package org.rennoro.xp.debug.pages;

import expandable.TreeAdapter;
import expandable.TreeNode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import common.TextStyles;
import app.common.ThemeColors;
import app.debug.core.ControlDispatcher;
import app.debug.core.ControlEvent;
import app.debug.core.ControlListener;
import app.debug.core.EventHub;

import app.debug.model.DebugElement;
import app.debug.api.DebugTarget;
import app.debug.api.DebugThread;
import app.debug.api.StackFrame;

import org.rennoro.xp.R;

import prolog.PrologFrame;

import app.debug.thread.ThreadEvent;
import app.debug.thread.ThreadInfo;
import app.debug.thread.ThreadListener;
import app.debug.thread.DebugState;

public class DebugTreePage extends DebugPage implements ThreadListener, ControlListener
{
    public DebugTreePage () { }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.debug_page_debug, container, false);
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState)
    {
        TextView headerText = view.findViewById(R.id.text_view);
        setHeader(headerText, R.drawable.debug_debug);

        // The first adapter is built from the EventHub state's root, while later refreshes take
        // their root and key from currentSelection().
        DebugState state = EventHub.getInstance().getDebugState();
        NodeAdapter adapter = new NodeAdapter(state.getRoot());

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void refreshContent (View view)
    {
        DebugState state = currentSelection();
        NodeAdapter adapter = (NodeAdapter) adapterOf(view);
        adapter.setRootNode(state.getRoot());
        // If the node for the key is hidden, for example a frame under a collapsed thread,
        // selectNode falls back to its nearest shown ancestor; if findNode yields null, nothing is
        // selected.
        adapter.selectNode(state.getRoot().findNode(state.getKey()));
    }

    @Override
    public void onThreadEvent (ThreadEvent event, ThreadInfo info)
    {
        scheduleRefresh();
    }

    @Override
    public void onEvent (ControlEvent controlEvent)
    {
        // Events this page posted itself are dropped, so choosing a row here does not cause a
        // redundant refresh; values that are not DebugElements are ignored.
        if (controlEvent.getSource() != this && controlEvent.getValue() instanceof DebugElement)
            scheduleRefresh();
    }

    @Override
    public void unregisterListener ()
    {
        EventHub.getControlBus().removeListener(this);
        EventHub.getInstance().removeThreadListener(this);
    }

    @Override
    public void registerListener ()
    {
        EventHub.getControlBus().addListener(this);
        EventHub.getInstance().addThreadListener(this);
    }

    /**
     * View type 1 marks target rows, 2 thread rows, and any other value frame rows; the type picks
     * both the layout and the indent.
     */
    public class NodeAdapter extends TreeAdapter<NodeAdapter.NodeViewHolder>
    {
        public NodeAdapter(TreeNode rootNode) { super(rootNode); }

        /**
         * Walks from the node up through its parents and selects the first one with a non-negative
         * index, so a node inside a collapsed branch selects the visible branch above it.
         */
        public void selectNode (TreeNode node)
        {
            for (; node != null; node = node.getParent())
            {
                int position = indexOfNode(node);

                if (position >= 0)
                {
                    // Calling the superclass version skips this class's override, so restoring a
                    // selection from the debug state neither writes back to the state nor posts a
                    // control event.
                    super.setSelectedPosition(position);
                    break;
                }
            }
        }

        /**
         * Selection path that publishes: the element of the newly selected row goes into the
         * shared debug state first, then goes out on the control bus tagged with this page as its
         * source.
         */
        @Override
        public void setSelectedPosition (int position)
        {
            super.setSelectedPosition(position);
            // Every node's data is cast to DebugElement, so the tree must hold only such elements.
            DebugElement element = (DebugElement) getNodeAt(getSelectedPosition()).getData();
            EventHub.getInstance().getDebugState().select(element);
            ControlDispatcher.postDefault(DebugTreePage.this, element);
        }

        @Override
        public void onBindViewHolder (NodeViewHolder holder, int position)
        {
            super.bindNodeSelection(holder, position);
            holder.bind(getNodeAt(position));
        }

        @Override
        public NodeViewHolder onCreateViewHolder (ViewGroup parent, int viewType)
        {
            // Targets and threads can be expanded, so they get the inner layout with its arrow
            // image; every other type gets the leaf layout.
            int res = viewType != 1 && viewType != 2 ? R.layout.debug_item_node_leaf : R.layout.debug_item_node_inner;
            View view = LayoutInflater.from(parent.getContext()).inflate(res, parent, false);
            ViewCompat.setBackground(view, ThemeColors.createHighlightDrawable(DebugTreePage.this.getContext()));

            NodeViewHolder holder;

            switch (viewType)
            {
                case 1: holder = new TargetViewHolder(view); break;
                case 2: holder = new ThreadViewHolder(view); break;
                default: holder = new FrameViewHolder(view); break;
            }

            // The layout's own paddings are kept and only the start side is shifted: (viewType -
            // 1) * 32 gives 0 for targets and 32 for threads.
            int left = holder.itemView.getPaddingStart();
            int right = holder.itemView.getPaddingEnd();
            int top = holder.itemView.getPaddingTop();
            int bottom = holder.itemView.getPaddingBottom();

            // Indent each nesting level by 32 pixels
            holder.itemView.setPaddingRelative(left + (viewType - 1) * 32, top, right, bottom);
            return holder;

        }

        /**
         * Common base that lets onBindViewHolder bind any row through bind without knowing its
         * kind.
         */
        public abstract class NodeViewHolder extends TreeAdapter<?>.TreeViewHolder
        {
            public NodeViewHolder (View itemView) { super(itemView); }
            public abstract void bind (TreeNode node);
        }


        public class FrameViewHolder extends NodeViewHolder
        {
            private final TextView textView;

            public FrameViewHolder (View itemView)
            {
                super(itemView);

                textView = itemView.findViewById(R.id.text_view);
                textView.setTextColor(ThemeColors.createDefaultColorStateList(DebugTreePage.this.getContext()));
            }

            @Override
            public void bind (TreeNode node)
            {
                // The node's data is a StackFrame, and its PrologFrame handle supplies the flags
                // that pick the text style and icon.
                StackFrame frame = (StackFrame) node.getData();
                PrologFrame realFrame = frame.getHandle();

                CharSequence name = frame.getName();
                textView.setText(realFrame.isLast() ? TextStyles.emphasize(name) : name);
                // Flagged frames show active if at a boundary, else inactive; unflagged frames
                // show retry if negated, else trust.
                setHeader(textView, realFrame.isFlagged()
                    ? realFrame.isBoundary() ? R.drawable.debug_frame_active : R.drawable.debug_frame_inactive
                    : realFrame.isNegated() ? R.drawable.debug_frame_retry : R.drawable.debug_frame_trust
                );
            }
        }

        public class TargetViewHolder extends NodeViewHolder
        {
            private final ImageView imageView;
            private final TextView textView;

            public TargetViewHolder (View itemView)
            {
                super(itemView);

                imageView = itemView.findViewById(R.id.image_view);
                textView = itemView.findViewById(R.id.text_view);
                textView.setTextColor(ThemeColors.createDefaultColorStateList(DebugTreePage.this.getContext()));
            }

            /**
             * Toggles first and then rotates by +90 when now expanded or -90 when collapsed, so a
             * collapsed arrow at -90 ends at 0, the angles bind sets.
             */
            private void onIconClick (TreeNode node, View view)
            {
                toggleNode(node);
                imageView.animate().rotationBy(node.isExpanded() ? 90 : -90).start();
            }

            @Override
            public void bind (TreeNode node)
            {
                // Rotation is set absolutely and the listener replaced on each bind, because
                // recycled holders would otherwise keep the previous node's angle and click
                // target.
                imageView.setRotation(node.isExpanded() ? 0 : -90);
                imageView.setOnClickListener(view -> onIconClick(node, view));

                DebugTarget target = (DebugTarget) node.getData();
                textView.setText(target.getName());
                // The icon comes from the target's launch descriptor and is drawn through
                // setIconWithAlpha with the value 90.
                setIconWithAlpha(textView, target.getLaunch().getDescriptor().getIcon(), 90);
            }
        }

        public class ThreadViewHolder extends NodeViewHolder
        {
            private final ImageView imageView;
            private final TextView textView;

            public ThreadViewHolder (View itemView)
            {
                super(itemView);

                imageView = itemView.findViewById(R.id.image_view);
                textView = itemView.findViewById(R.id.text_view);
                textView.setTextColor(ThemeColors.createDefaultColorStateList(DebugTreePage.this.getContext()));
                // Every thread row uses the same icon, so it is set once when the holder is made,
                // not on each bind.
                setHeader(textView, R.drawable.debug_thread);
            }

            private void onIconClick (TreeNode node, View view)
            {
                toggleNode(node);
                imageView.animate().rotationBy(node.isExpanded() ? 90 : -90).start();
            }

            @Override
            public void bind (TreeNode node)
            {
                // Same expanded/collapsed rotation rule as the target rows.
                imageView.setRotation(node.isExpanded() ? 0 : -90);
                // A new listener is set on each bind so the click toggles the node now shown, not
                // the one this holder showed before recycling.
                imageView.setOnClickListener(view -> onIconClick(node, view));

                DebugThread thread = (DebugThread) node.getData();
                textView.setText(thread.getName());
            }
        }
    }
}
