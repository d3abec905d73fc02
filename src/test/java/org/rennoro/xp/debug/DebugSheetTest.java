/*
 * Inflates the debug sheet layout into a bare FragmentActivity and checks that two clicks on its
 * ExpandAction take the bottom sheet from collapsed to half expanded and back. The main looper is
 * idled after each change so the behavior's state settles. findExpand finds the action by a
 * depth-first walk over the view tree.
 */
package org.rennoro.xp.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.debug.actions.ExpandAction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import settings.AppSettings;

/**
 * The debug sheet: Expand opens it half way and collapses it again; the state is kept in the
 * settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DebugSheetTest {

    @Test
    public void expandOpensTheSheetHalfWay() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setContentView(R.layout.debug_sheet);
        // The first child of the content frame is the layout's root, which is the DebugSheet
        // itself.
        DebugSheet sheet = (DebugSheet) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        sheet.setVisibility(View.VISIBLE);
        // Idling lets the visibility change and the layout run before the behavior's first state
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet.findViewById(R.id.bottom_sheet));
        ExpandAction expand = findExpand(sheet);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());

        expand.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, behavior.getState());
        // The half expanded state is also written to the settings under DebugSheet.state; the
        // default of -1 makes a missing entry fail the check.
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, AppSettings.getInt("DebugSheet.state", -1));

        expand.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, behavior.getState());
    }

    /**
     * Searches in pre-order and returns the first ExpandAction it meets, or null when the tree
     * holds none.
     */
    private static ExpandAction findExpand(View root) {
        if (root instanceof ExpandAction)
            return (ExpandAction) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ExpandAction found = findExpand(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
