package org.rennoro.xp.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.rennoro.xp.debug.DebugHarness.frame;
import static org.rennoro.xp.debug.DebugHarness.stoppedAt;
import static org.rennoro.xp.debug.DebugHarness.waitFor;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.debug.actions.RerunAction;
import org.rennoro.xp.debug.actions.ResumeAction;
import org.rennoro.xp.debug.actions.StepIntoAction;
import org.rennoro.xp.debug.actions.StepOutAction;
import org.rennoro.xp.debug.actions.StepOverAction;
import org.rennoro.xp.debug.actions.StepToAction;
import org.rennoro.xp.debug.actions.TerminateAction;
import org.rennoro.xp.source.SourceEdit;
import org.rennoro.xp.source.SourceView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.debug.api.DebugTarget;
import app.debug.core.SessionRegistry;
import app.debug.model.StackFrame;
import app.debug.thread.DebugState;
import expandable.TreeNode;

/**
 * Debugging a file from the start: it stops at a breakpoint, the sheet, its pages and the editor
 * marker follow the stop; step to line, into, over, out and resume move it; terminate ends the
 * target and rerun starts it again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DebugRunTest {
    private static final String PROGRAM = "main :-\n"
            + "    count(3), show(2), count(1).\n"
            + "count(0) :- !,\n"
            + "    write(done), nl.\n"
            + "count(N) :-\n"
            + "    M is N - 1,\n"
            + "    count(M).\n"
            + "show(X) :-\n"
            + "    put(X), put(X).\n"
            + "put(X) :-\n"
            + "    write(X), nl.\n";

    @Test
    public void stopsAtBreakpointStepsResumesTerminatesAndReruns() throws Exception {
        DebugHarness app = new DebugHarness();
        String path = app.start("count.pl", PROGRAM, 5);
        waitFor("the stop at the breakpoint, N = 3", () -> stoppedAt(5, "3"));

        assertEquals(View.VISIBLE, app.sheet().getVisibility());
        TreeNode target = DebugState.getInstance().getRoot().getChildren().get(0);
        TreeNode thread = target.getChildren().get(0);
        assertTrue(thread.getChildren().size() >= 2);
        // The marker can appear later than the stop, so the wait first requires exactly one
        // session for the file, and then its line is checked against the breakpoint's 5.
        waitFor("the editor's marker", () -> SessionRegistry.getInstance().findSessions(path).length == 1);
        assertEquals(5, SessionRegistry.getInstance().findSessions(path)[0].getLineNumber());

        // the tree, variables, registers and statistics pages each list rows for the stop
        ViewPager pager = app.sheet().findViewById(R.id.view_pager);
        // Pages 0 to 3 are selected in turn, and each page's list is looked up through the pager
        // child with the same index; the wait covers adapters that fill after the page is shown.
        for (int page = 0; page < 4; page++) {
            pager.setCurrentItem(page);
            RecyclerView rows = pager.getChildAt(page).findViewById(R.id.recycler_view);
            waitFor("rows on page " + page, () -> rows.getAdapter().getItemCount() > 0);
        }
        // Page 1 is the variables page; at this first stop its first row must be N bound to 3.
        RecyclerView variables = pager.getChildAt(1).findViewById(R.id.recycler_view);
        TextView value = variables.getChildAt(0).findViewById(R.id.text_view_value);
        assertEquals("3", value.getText().toString());
        TextView name = variables.getChildAt(0).findViewById(R.id.text_view_name);
        assertEquals("N", name.getText().toString());
        // the clause's two variables, N and M
        assertEquals("2", frame().getThread().getRegisterGroups()[1].getChildren()[9].getValue().getValueString());

        // the stop opened the file; step to the cursor on line 7, a line of the same clause
        waitFor("the source page", () -> app.currentPage() instanceof SourceView);
        SourceEdit editor = ((View) app.currentPage()).findViewById(R.id.source_edit);
        editor.setSelection(editor.getLayout().getLineStart(6));
        app.click(StepToAction.class);
        waitFor("the stop at the cursor's clause, N = 2", () -> stoppedAt(5, "2"));

        // Frames are compared by identity, so any new stop counts as progress, even one on the
        // same line.
        StackFrame before = frame();
        app.click(StepIntoAction.class);
        waitFor("a stop after step into", () -> frame() != null && frame() != before);
        app.click(ResumeAction.class);
        waitFor("the next stop at the breakpoint, N = 1", () -> stoppedAt(5, "1"));

        StackFrame atBreakpoint = frame();
        app.click(StepOverAction.class);
        waitFor("a stop after step over", () -> frame() != null && frame() != atBreakpoint);
        StackFrame over = frame();
        app.click(StepOutAction.class);
        waitFor("a stop after step out", () -> frame() != null && frame() != over);
        // out to count(3): SWI's skip level hides deeper ports until a step resets it
        for (int i = 0; i < 2; i++) {
            StackFrame out = frame();
            app.click(StepOutAction.class);
            waitFor("a stop after step out", () -> frame() != null && frame() != out);
        }
        editor.setSelection(editor.getLayout().getLineStart(10));
        app.click(StepToAction.class);
        waitFor("the stop at put, X = 2", () -> stoppedAt(10, "2"));
        // a line reached is no breakpoint after: the second put(2) passes
        app.click(ResumeAction.class);
        // After the second put(2), main calls count(1), which reaches the breakpoint with N = 1.
        waitFor("the breakpoint, N = 1", () -> stoppedAt(5, "1"));

        // The target is kept before terminating so that the rerun's stop can be shown to belong to
        // a different target object.
        DebugTarget debugTarget = (DebugTarget) target.getData();
        app.click(TerminateAction.class);
        waitFor("the end of the target", () -> debugTarget.isTerminated() && debugTarget.getName().startsWith("<terminated> "));

        app.click(RerunAction.class);
        waitFor("the rerun's stop at the breakpoint, N = 3", () -> stoppedAt(5, "3") && frame().getDebugTarget() != debugTarget);
    }
}
