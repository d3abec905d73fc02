/*
 * Button that suspends the whole debug target or the selected thread: the target when it is the
 * selected element, otherwise the thread.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.api.DebugTarget;

import app.debug.view.DebugElementView;

/**
 * Suspend action button
 */
public class SuspendAction extends DebugElementView {
    public SuspendAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        // A selected thread also needs a target that is still running and must itself report
        // canSuspend.
        boolean enabled = getDebugElement() instanceof DebugTarget ?
                getDebugTarget().canSuspend() :
                (getThread() != null && !getDebugTarget().isTerminated() && getThread().canSuspend());
        setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        (getDebugElement() instanceof DebugTarget ? getDebugTarget() : getThread()).suspend();
    }
}
