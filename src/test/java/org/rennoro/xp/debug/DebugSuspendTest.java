/*
 * Starts an endless loop/1 program with no breakpoint, resumes past its first stop and suspends
 * it. It then turns animation on and off while checking the delay setting that the volume keys
 * adjust. All waits poll frame() and the ProcessRegistry singleton.
 */
package org.rennoro.xp.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.rennoro.xp.debug.DebugHarness.frame;
import static org.rennoro.xp.debug.DebugHarness.waitFor;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.debug.actions.AnimateAction;
import org.rennoro.xp.debug.actions.ResumeAction;
import org.rennoro.xp.debug.actions.SuspendAction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.debug.model.StackFrame;
import app.debug.ui.ProcessRegistry;
import settings.AppSettings;

/**
 * Suspend breaks into a running loop; Animate steps by itself, and the volume keys change its
 * delay within 100..10000 ms.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DebugSuspendTest {

    @Test
    public void suspendBreaksIntoALoopAndAnimateSteps() throws Exception {
        DebugHarness app = new DebugHarness();
        app.start("loop.pl", "main :- loop(0).\nloop(N) :-\n    M is N + 1,\n    loop(M).\n", 0);
        // with no breakpoint the run stops at its first port
        waitFor("the first stop", () -> frame() != null);
        app.click(ResumeAction.class);
        app.click(SuspendAction.class);
        waitFor("the stop in the loop", () -> frame() != null && frame().getLineNumber() == 2);

        // The delay starts at the lower bound of 100, so Volume Down cannot lower it and Volume Up
        // raises it to 110.
        AppSettings.putInt("animationDelay", 100);
        app.click(AnimateAction.class);
        // The frame is kept before the wait, so that any later frame object shows an animated
        // step.
        StackFrame first = frame();
        waitFor("animated steps", () -> frame() != first);
        assertTrue(ProcessRegistry.getInstance().isAnimating());
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("the delay is clamped", 100, AppSettings.getInt("animationDelay", 0));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(110, AppSettings.getInt("animationDelay", 0));
        app.click(AnimateAction.class);
        waitFor("the animation to stop", () -> !ProcessRegistry.getInstance().isAnimating());
    }
}
