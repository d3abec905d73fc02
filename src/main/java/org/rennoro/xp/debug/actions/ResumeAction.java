/*
 * Button that resumes either the whole debug target or the selected thread, depending on which
 * element is selected, and then focuses that element's launch in ProcessRegistry.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.api.DebugTarget;

import app.debug.ui.ProcessRegistry;
import app.debug.view.DebugElementView;

/**
 * Resume action button
 */
public class ResumeAction extends DebugElementView {
    public ResumeAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        // With a target selected the target decides; otherwise a thread must be selected, its
        // target must still be running and the thread must be able to resume.
        boolean enabled = getDebugElement() instanceof DebugTarget ?
                getDebugTarget().canResume() :
                (getThread() != null && !getDebugTarget().isTerminated() && getThread().canResume());
        setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        (getDebugElement() instanceof DebugTarget ? getDebugTarget() : getThread()).resume();
        if (getDebugElement() != null) {
            ProcessRegistry.getInstance().focus(getDebugElement().getLaunch());
        }
    }
}
