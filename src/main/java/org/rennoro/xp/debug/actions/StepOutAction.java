/*
 * Button that steps the selected thread out of its current call.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.view.DebugElementView;

/**
 * Step out action button
 */
public class StepOutAction extends DebugElementView {
    public StepOutAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        // Enabled only while a thread is selected and isResumableNow holds for it.
        setEnabled(getThread() != null && getThread().isResumableNow());
    }

    @Override
    public void onClick(View v) {
        getThread().stepReturn();
    }
}
