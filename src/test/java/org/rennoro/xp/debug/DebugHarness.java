package org.rennoro.xp.debug;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.rennoro.ui.MenuFeature;
import org.rennoro.xp.R;
import org.rennoro.xp.Waiting;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.source.FileSource;
import org.rennoro.xp.source.SourceView;
import org.robolectric.Robolectric;

import app.debug.api.DebugThread;
import app.debug.api.VariableHolder;
import app.debug.model.DebugTarget;
import app.debug.model.StackFrame;
import app.debug.thread.DebugState;
import app.debug.ui.ProcessRegistry;
import breakpoints.AnnotationManager;

/**
 * Starts the app, debugs a program file the way the editor's Debug does, and waits for the
 * stops that the debug state reports.
 */
class DebugHarness {
    MainActivity activity;

    static void idle() {
        Waiting.idle();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        Waiting.waitFor(what, condition, () -> "; state: " + state());
    }

    private static String state() {
        StringBuilder b = new StringBuilder("key=" + DebugState.getInstance().getKey());
        for (DebugTarget target : ProcessRegistry.getInstance().getDebugTargets()) {
            b.append(" | target ").append(target.getName());
            for (DebugThread thread : target.getThreads()) {
                b.append(" | ").append(thread.getName());
                for (app.debug.api.StackFrame frame : thread.getStackFrames())
                    b.append(" / ").append(frame.getName());
            }
        }
        return b.toString();
    }

    static StackFrame frame() {
        return (StackFrame) DebugState.getInstance().getFrame();
    }

    /** Whether the selected frame is at the line and has a variable with the value. */
    static boolean stoppedAt(int line, String value) {
        StackFrame frame = frame();
        if (frame == null || frame.getLineNumber() != line)
            return false;
        for (VariableHolder variable : frame.getVariables()) {
            if (variable.getValue().getValueString().equals(value))
                return true;
        }
        return false;
    }

    /** Starts the app and debugs the program, with a breakpoint at the line unless it is 0. */
    String start(String name, String program, int breakpointLine) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), program.getBytes(StandardCharsets.UTF_8));
        String path = file.getAbsolutePath();
        if (breakpointLine > 0)
            assertTrue(AnnotationManager.getInstance().toggle(path, breakpointLine));
        // the editor's Debug item: a file with no configuration gets a new one
        ProcessRegistry.getInstance().launchDefault(activity, new FileSource(path), true);
        waitFor("the editor", () -> currentPage() instanceof SourceView);
        ((SourceView) currentPage()).onMenuItemSelected(R.id.action_debug);
        return path;
    }

    View sheet() {
        return (View) activity.findViewById(R.id.bottom_sheet).getParent();
    }

    MenuFeature currentPage() {
        ViewManager pages = activity.findViewById(R.id.view_manager);
        return pages.getCurrentModelView();
    }

    /** Waits until the sheet's button of the type is enabled, then taps it. */
    void click(Class<?> type) throws InterruptedException {
        View button = find(sheet(), type);
        waitFor(type.getSimpleName() + " enabled", button::isEnabled);
        button.performClick();
    }

    static View find(View root, Class<?> type) {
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
}
