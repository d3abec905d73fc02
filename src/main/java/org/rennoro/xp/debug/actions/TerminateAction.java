/*
 * Button that terminates the current debug target.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.view.DebugElementView;

/**
 * Terminate action button
 */
public class TerminateAction extends DebugElementView {
    public TerminateAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        // Enabled only when a target exists and reports canTerminate, which onClick relies on.
        setEnabled(getDebugTarget() != null && getDebugTarget().canTerminate());
    }

    @Override
    public void onClick(View v) {
        getDebugTarget().terminate();
    }
}
