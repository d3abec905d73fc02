/*
 * Button that calls stepOver on the selected thread.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.view.DebugElementView;

/**
 * Step over action button
 */
public class StepOverAction extends DebugElementView {
    public StepOverAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        // Enabled only while a thread is selected and it reports itself steppable.
        setEnabled(getThread() != null && getThread().isSteppable());
    }

    @Override
    public void onClick(View v) {
        getThread().stepOver();
    }
}
