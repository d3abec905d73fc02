/*
 * Button that runs the selected thread up to the line the user picked in the current source view.
 * It follows the ViewManager's current view through message events and listens to that
 * SourceView's selections, refreshing on each line selection. It is enabled only when the thread
 * has a breakpoint on that line and no registered session for the file is at that line.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import selection.SelectionEvent;
import selection.SelectionListener;
import selection.LineSelection;

import app.debug.core.DebugSession;
import app.debug.core.EventHub;
import app.debug.core.MessageEvent;
import app.debug.core.MessageListener;
import app.debug.core.SessionRegistry;
import app.debug.view.DebugElementView;

import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.source.SourceView;

/**
 * Step to action button
 */
public class StepToAction extends DebugElementView implements MessageListener, SelectionListener {
    /**
     * The source view whose selections are followed; changed only through setSourceView, so at
     * most one selection listener is registered.
     */
    private SourceView sourceView;
    /**
     * Last line selection seen; it is kept when the followed source view changes.
     */
    private LineSelection location;

    public StepToAction(Context context, AttributeSet attrs) {
        super(context, attrs);
        EventHub.getInstance().addMessageListener(this);
    }

    /**
     * Detaches from the old view before attaching to the new one; null detaches without a
     * replacement.
     */
    private void setSourceView(SourceView view) {
        if (sourceView != null) {
            sourceView.removeSelectionListener(this);
        }
        sourceView = view;
        if (view != null) {
            view.addSelectionListener(this);
        }
    }

    @Override
    public void onSelection(SelectionEvent selection) {
        if (selection instanceof LineSelection) {
            this.location = (LineSelection) selection;
            refresh();
        }
    }

    @Override
    public void refresh() {
        boolean isEnabled = sourceView != null && location != null &&
                 location.getKind() == 0 &&
                !hasSessionAt(location.getFile(), location.getLine() + 1) &&
                getThread() != null && getThread().hasBreakpointAt(location.getFile(), location.getLine() + 1);
        setEnabled(isEnabled);
    }

    /**
     * True when any session registered for the file reports this line number; no sessions gives
     * false.
     */
    public boolean hasSessionAt(String file, int line) {
        for (DebugSession s : SessionRegistry.getInstance().findSessions(file)) {
            if (s.getLineNumber() == line) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        getThread().runToLine(location.getFile(), location.getLine() + 1, false);
    }

    @Override
    public void onMessage(MessageEvent event) {
        // Only a ViewManager message of type 16 with extra 256 changes the followed view, and if
        // its current view is not a SourceView the previous one stays.
        if (event.getSource() instanceof ViewManager && event.getType() == 16 &&
                           event.getExtra() == 256) {
            View view = ((ViewManager)event.getSource()).getCurrentView();
            if (view instanceof SourceView) {
                setSourceView((SourceView) view);
            }
        }
    }

}
