/*
 * Button that toggles the debug sheet: a click posts the button itself through ControlDispatcher,
 * DebugSheet answers by collapsing or half-expanding, and the returning sheet events redraw its
 * arrow and tooltip.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.debug.core.ControlDispatcher;
import app.debug.core.ControlEvent;
import app.debug.view.BaseActionView;

import org.rennoro.xp.R;

/**
 * Expand action button
 */
public class ExpandAction extends BaseActionView {
    public ExpandAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onEvent(ControlEvent e) {
        // Reacts only to events that carry a BottomSheetBehavior and have flag 0x10 set; other
        // control events are ignored.
        if (e.getValue() instanceof BottomSheetBehavior && (e.getFlags() & 0x10) != 0) {
            BottomSheetBehavior<?> sheet = (BottomSheetBehavior<?>) e.getValue();
            int textId;
            int iconId;
            // A collapsed sheet offers to expand with an up arrow; every other state offers to
            // collapse with a down arrow.
            if (sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                textId = R.string.expand;
                iconId = R.drawable.arrow_up;
            } else {
                textId = R.string.collapse;
                iconId = R.drawable.arrow_down;
            }
            setImageResource(iconId);
            // setTooltipText exists only from API 26, so older devices get just the icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setTooltipText(getContext().getString(textId));
            }
        }
    }

    @Override
    public void clearState() {}

    @Override
    public void onClick(View v) {
        ControlDispatcher.postDefault(this, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Enabled after inflation regardless of any debug target.
        setEnabled(true);
    }


}
