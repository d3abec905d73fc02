/*
 * Keeps a view's expanded flag and an expanded-component id hint, and saves and restores both
 * through a Bundle under fixed keys. When a restored state is expanded, a CoordinatorLayout parent
 * is told that its dependent views changed. The hint has a setter, but the expanded flag changes
 * only through restoreState.
 */
package app.expand;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

/**
 * Provides state keeping and event communication functionality for a widget
 * implementing the ExpandableWidget interface.
 */
public final class ExpandableHelper {
    private boolean expanded = false;
    private int expandedComponentIdHint = 0;
    private final View view;

    public ExpandableHelper(ExpandableWidget component) {
        // The component must also be a View; any other ExpandableWidget fails this cast.
        view = (View) component;
    }

    private void notifyParent() {
        ViewParent p = view.getParent();
        // Parents of any other type get no notification.
        if (p instanceof CoordinatorLayout) {
            ((CoordinatorLayout) p).dispatchDependentViewsChanged(view);
        }
    }

    public int getExpandedComponentIdHint() {
        return expandedComponentIdHint;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void restoreState(Bundle bundle) {
        // Missing keys fall back to collapsed and a hint of 0.
        expanded = bundle.getBoolean("expanded", false);
        expandedComponentIdHint = bundle.getInt("expandedComponentIdHint", 0);
        if (expanded) {
            notifyParent();
        }
    }

    /**
     * Uses the same keys that restoreState reads, so a saved bundle restores both values.
     */
    public Bundle saveState() {
        Bundle b = new Bundle();
        b.putBoolean("expanded", expanded);
        b.putInt("expandedComponentIdHint", expandedComponentIdHint);
        return b;
    }

    public void setExpandedComponentIdHint(int expandedComponentIdHint) {
        this.expandedComponentIdHint = expandedComponentIdHint;
    }
}
