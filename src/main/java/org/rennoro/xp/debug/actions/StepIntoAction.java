/*
 * Button that steps into the next call on the selected thread.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.view.DebugElementView;

/**
 * Step into action button
 */
public class StepIntoAction extends DebugElementView {
    public StepIntoAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        // Enabled only while a thread is selected and it reports itself resumable.
        setEnabled(getThread() != null && getThread().isResumable());
    }

    @Override
    public void onClick(View v) {
        getThread().stepInto();
    }
}
