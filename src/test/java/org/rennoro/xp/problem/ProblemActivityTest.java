/*
 * Puts one syntax-error problem for /a.pl, under the load task, into the ProblemStore singleton
 * and selects it before the activity opens. The test then checks the list, opening the problem by
 * a double tap, filtering by task and clearing. tap builds the touch events by hand, so the row
 * gets a down and up pair.
 */
package org.rennoro.xp.problem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.source.ViewState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import app.diagnostic.Diagnostic;
import app.diagnostic.IntEntry;
import app.problems.Problem;
import app.problems.ProblemStore;
import settings.AppSettings;

/** The problems list: grouped by file, filtered by task, opened at the problem, cleared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProblemActivityTest
{
	static void tap(View view, long at)
	{
		// Each tap is a down at the given time and an up 10 ms later, both at (5, 5); each event
		// is recycled after it is dispatched.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
		{
			MotionEvent event = MotionEvent.obtain(at, at + (action == MotionEvent.ACTION_UP ? 10 : 0), action, 5, 5, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void listFilterOpenAndClear()
	{
		Map<String, Object> attributes = new HashMap<>();
		attributes.put("line_number/1", new IntEntry(2));
		// char_start 7 is the offset where the caret is expected once the problem is opened.
		attributes.put("char_start/1", new IntEntry(7));
		List<Problem> problems = new ArrayList<>();
		problems.add(new Problem("/a.pl", "load", new Diagnostic(2, "Syntax error", 2, attributes)));
		ProblemStore.getInstance().updateProblems("/a.pl", "load", problems);
		long id = ProblemStore.getByLocation("/a.pl")[0].getId();
		ProblemActivity.storeSelection("/a.pl", id);

		ProblemActivity activity = Robolectric.buildActivity(ProblemActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = activity.findViewById(R.id.recycler_view);
		assertEquals(2, list.getAdapter().getItemCount()); // the file, expanded to its problem

		// A double tap opens the file with the caret at the problem's start.
		View row = list.findViewHolderForAdapterPosition(1).itemView;
		// Two taps 100 ms apart make the double tap; after it, the saved state of /a.pl must show
		// an empty selection at offset 7.
		long now = SystemClock.uptimeMillis();
		tap(row, now);
		tap(row, now + 100);
		ViewState state = AppSettings.getViewStates().findViewState("/a.pl");
		assertEquals(7, state.getSelectionStart());
		assertEquals(7, state.getSelectionEnd());

		// The only problem belongs to the load task, so filtering by build leaves no rows; the
		// looper is advanced 400 ms so that any delayed filtering can run.
		activity.onQueryTextChange("build");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(0, list.getAdapter().getItemCount());

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_all));
		assertEquals(0, ProblemStore.getByLocation("/a.pl").length);
	}
}
