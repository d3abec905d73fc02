/*
 * Button that toggles animation on the current debug target, enabled only when a target exists and
 * reports itself resumable.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.view.DebugElementView;

/**
 * Animate action button
 */
public class AnimateAction extends DebugElementView {
    public AnimateAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void refresh() {
        setEnabled(getDebugTarget() != null && getDebugTarget().isResumable());
    }

    @Override
    public void onClick(View v) {
        getDebugTarget().toggleAnimation();
    }
}
