/*
 * Exercises breakpoints end to end on a four-line Prolog file. The annotation manager stores
 * toggles, and a BreakpointsPage added over the activity's content lists them. A double tap on a
 * row opens the source at that line, and disabling, deleting and selecting a removed breakpoint
 * are each checked. Manager changes reach the page through its registered listener on the main
 * looper, so idle is called after each change before the list is read.
 */
package org.rennoro.xp.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.source.SourceEdit;
import org.rennoro.xp.source.SourceView;
import org.rennoro.xp.debug.pages.BreakpointsPage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import breakpoints.Annotation;
import breakpoints.AnnotationManager;

/**
 * Breakpoints: the editor gutter's toggle stores one, the Breakpoints page lists it, a double tap
 * opens the file at its line, its icon disables it, Delete removes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DebugBreakpointsTest {
    @Test
    public void toggleListDisableAndDelete() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = new File(activity.getFilesDir(), "family.pl");
        Files.write(file.toPath(), "parent(tom, bob).\nparent(bob, ann).\ngrand(X, Z) :-\n    parent(X, Y), parent(Y, Z).\n".getBytes());
        String path = file.getAbsolutePath();
        AnnotationManager manager = AnnotationManager.getInstance();

        BreakpointsPage page = new BreakpointsPage();
        // commitNow attaches the page at once so its view exists. registerListener is then called
        // so the page hears the manager's changes.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        page.registerListener();

        assertTrue(manager.toggle(path, 3));
        // Toggling a path that does not exist returns false and adds nothing, which the count of 1
        // below confirms.
        assertFalse("no breakpoint past the end of a file that is gone", manager.toggle(path + ".none", 1));
        idle();
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView row = list.getChildAt(0).findViewById(R.id.text_view);
        assertEquals("family.pl [line: 3]", row.getText().toString());

        // a double tap on the selected row opens the file at the breakpoint's line
        View item = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Two down/up pairs 100 ms apart, each up 20 ms after its down, make a double tap on the
        // row.
        for (int tap = 0; tap < 2; tap++) {
            item.dispatchTouchEvent(MotionEvent.obtain(now, now + tap * 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
            item.dispatchTouchEvent(MotionEvent.obtain(now, now + tap * 100 + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        idle();
        ViewManager pages = activity.findViewById(R.id.view_manager);
        assertTrue(pages.getCurrentModelView() instanceof SourceView);
        SourceEdit editor = ((View) pages.getCurrentModelView()).findViewById(R.id.source_edit);
        assertEquals(2, editor.getLayout().getLineForOffset(editor.getSelectionStart()));

        // the row's icon: disabled breakpoints keep their line (stored negative in the table)
        Annotation breakpoint = manager.getAnnotations(path)[0];
        breakpoint.setEnabled(false);
        manager.update(breakpoint);
        Annotation stored = manager.getAnnotations(path)[0];
        assertFalse(stored.isEnabled());
        assertEquals(3, stored.getLine());

        // the new breakpoint was selected, which enables Delete
        View delete = findDelete(page.getView());
        // Delete is enabled only because a row is selected.
        assertTrue(delete.isEnabled());
        delete.performClick();
        idle();
        assertEquals(0, manager.getAnnotations(path).length);
        assertEquals(0, list.getAdapter().getItemCount());

        // a second tap on the gutter removes what the first one added
        assertTrue(manager.toggle(path, 4));
        assertTrue(manager.toggle(path, 4));
        assertEquals(0, manager.getAnnotations(path).length);

        // selecting a breakpoint that is gone selects no row, and Delete stays off
        assertTrue(manager.toggle(path, 1));
        assertTrue(manager.toggle(path, 4));
        Annotation gone = manager.getAnnotations(path)[1];
        // The removed breakpoint is kept as an object so it can still be passed to the adapter.
        manager.remove(gone);
        idle();
        BreakpointsPage.BreakpointsAdapter adapter = (BreakpointsPage.BreakpointsAdapter) list.getAdapter();
        adapter.selectBreakpoint(gone);
        // -1 means no row is selected, and Delete follows the selection.
        assertEquals(-1, adapter.getSelectedPosition());
        assertFalse(delete.isEnabled());
    }

    /**
     * Depth-first search of the view tree. Returns the first DeleteAction view found, or null when
     * there is none.
     */
    private static View findDelete(View root) {
        if (root instanceof BreakpointsPage.DeleteAction)
            return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findDelete(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Advances the main looper by one second of simulated time, running the list updates the
        // listener has posted.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }
}
