package org.rennoro.xp.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.ui.MenuFeature;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.debug.actions.AnimateAction;
import org.rennoro.xp.debug.actions.RerunAction;
import org.rennoro.xp.debug.actions.ResumeAction;
import org.rennoro.xp.debug.actions.StepIntoAction;
import org.rennoro.xp.debug.actions.StepToAction;
import org.rennoro.xp.debug.actions.SuspendAction;
import org.rennoro.xp.debug.actions.TerminateAction;
import org.rennoro.xp.source.SourceEdit;
import org.rennoro.xp.source.SourceView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.config.ProgramConfig;
import app.debug.api.DebugTarget;
import app.debug.api.VariableHolder;
import app.debug.core.SessionRegistry;
import app.debug.model.StackFrame;
import app.debug.thread.DebugState;
import app.debug.ui.ProcessRegistry;
import breakpoints.AnnotationManager;
import expandable.TreeNode;
import settings.AppSettings;

/**
 * Debugging a file from the start: it stops at a breakpoint, the sheet, tree, variables and the
 * editor marker follow the stop, steps and resume move it, and terminate ends the target.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DebugRunTest {
    private static final String PROGRAM = "main :-\n"
            + "    count(3).\n"
            + "count(0) :- !,\n"
            + "    write(done), nl.\n"
            + "count(N) :-\n"
            + "    M is N - 1,\n"
            + "    count(M).\n";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("waiting for " + what, condition.getAsBoolean());
    }

    private static StackFrame frame() {
        return (StackFrame) DebugState.getInstance().getFrame();
    }

    private static boolean stoppedAt(int line, String value) {
        StackFrame frame = frame();
        if (frame == null || frame.getLineNumber() != line)
            return false;
        for (VariableHolder variable : frame.getVariables()) {
            if (variable.getValue().getValueString().equals(value))
                return true;
        }
        return false;
    }

    private MainActivity activity;

    private View action(Class<?> type) {
        return find(activity.findViewById(org.rennoro.xp.R.id.bottom_sheet), type);
    }

    private static View find(View root, Class<?> type) {
        if (type.isInstance(root))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void click(Class<?> type) throws InterruptedException {
        View button = action(type);
        waitFor(type.getSimpleName() + " enabled", button::isEnabled);
        button.performClick();
    }

    private String start(String program, int breakpointLine) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        File file = new File(activity.getFilesDir(), "count.pl");
        Files.write(file.toPath(), program.getBytes(StandardCharsets.UTF_8));
        String path = file.getAbsolutePath();
        if (breakpointLine > 0)
            assertTrue(AnnotationManager.getInstance().toggle(path, breakpointLine));
        ProgramConfig config = new ProgramConfig("count", path);
        ProcessRegistry.getInstance().launchInternal(activity, config, true, false, ProcessRegistry.getInstance());
        return path;
    }

    @Test
    public void stopsAtBreakpointStepsResumesTerminatesAndReruns() throws Exception {
        String path = start(PROGRAM, 5);
        waitFor("the stop at the breakpoint, N = 3", () -> stoppedAt(5, "3"));

        View sheet = (View) activity.findViewById(org.rennoro.xp.R.id.bottom_sheet).getParent();
        assertEquals(View.VISIBLE, sheet.getVisibility());
        TreeNode target = DebugState.getInstance().getRoot().getChildren().get(0);
        TreeNode thread = target.getChildren().get(0);
        assertTrue(thread.getChildren().size() >= 2);
        waitFor("the editor's marker", () -> SessionRegistry.getInstance().findSessions(path).length == 1);
        assertEquals(5, SessionRegistry.getInstance().findSessions(path)[0].getLineNumber());

        // the stop opened the file; step to the cursor on line 7 (a line of the same clause)
        waitFor("the source page", () -> currentPage() instanceof SourceView);
        SourceEdit editor = ((View) currentPage()).findViewById(org.rennoro.xp.R.id.source_edit);
        editor.setSelection(editor.getLayout().getLineStart(6));
        click(StepToAction.class);
        waitFor("the stop at the cursor's clause, N = 2", () -> stoppedAt(5, "2"));

        StackFrame before = frame();
        click(StepIntoAction.class);
        waitFor("a stop after step into", () -> frame() != null && frame() != before);

        click(ResumeAction.class);
        waitFor("the next stop at the breakpoint, N = 1", () -> stoppedAt(5, "1"));

        DebugTarget debugTarget = (DebugTarget) target.getData();
        click(TerminateAction.class);
        waitFor("the end of the target", () -> debugTarget.isTerminated() && debugTarget.getName().startsWith("<terminated> "));

        click(RerunAction.class);
        waitFor("the rerun's stop at the breakpoint, N = 3", () -> stoppedAt(5, "3") && frame().getDebugTarget() != debugTarget);
    }

    @Test
    public void suspendBreaksIntoALoopAndAnimateSteps() throws Exception {
        start("main :- loop(0).\nloop(N) :-\n    M is N + 1,\n    loop(M).\n", 0);
        // with no breakpoint the run stops at its first port
        waitFor("the first stop", () -> frame() != null);
        click(ResumeAction.class);
        click(SuspendAction.class);
        waitFor("the stop in the loop", () -> frame() != null && frame().getLineNumber() == 2);

        AppSettings.putInt("animationDelay", 100);
        click(AnimateAction.class);
        StackFrame first = frame();
        waitFor("animated steps", () -> frame() != first);
        assertTrue(ProcessRegistry.getInstance().hasAutoStart());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("the delay is clamped", 100, AppSettings.getInt("animationDelay", 0));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(110, AppSettings.getInt("animationDelay", 0));
        click(AnimateAction.class);
        waitFor("the animation to stop", () -> !ProcessRegistry.getInstance().hasAutoStart());
    }

    private MenuFeature currentPage() {
        ViewManager pages = activity.findViewById(org.rennoro.xp.R.id.view_manager);
        return pages.getCurrentModelView();
    }
}
