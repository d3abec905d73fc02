/*
 * Robolectric tests that drive the editor page of a Prolog file inside MainActivity. Each test
 * makes AsyncTask work run inline, writes a file under the app's files directory, opens it with
 * ProcessRegistry.launchDefault, idles the main looper, and then takes the SourceView and its
 * SourceEdit from the ViewManager's current page. Tests that wait on a real Prolog run or a
 * reconcile check poll in a bounded loop that sleeps in real time and advances looper time until
 * the expected state appears. The tests share process-wide singletons (ProcessRegistry,
 * ProblemStore, AnnotationManager, ConfigTable, AppSettings).
 */
package org.rennoro.xp.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.problem.ProblemActivity;
import org.rennoro.xp.process.ConsoleView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import android.text.Layout;

import app.config.ConfigTable;
import breakpoints.AnnotationManager;
import span.ProblemSpan;
import span.BreakpointSpan;
import app.config.ProgramConfig;
import components.AppComponents;
import prolog.PrologSystem;
import ui.span.StyleHighlightSpan;
import app.debug.ui.ProcessRegistry;
import app.diagnostic.Diagnostic;
import app.diagnostic.IntEntry;
import app.problems.Problem;
import app.problems.ProblemStore;
import settings.AppSettings;

/** The editor page of a file: open, edit, save, cursor kept, and close asking to discard. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SourceViewTest
{
	/**
	 * Advances the paused main looper by one second of virtual time, so that posted tasks and
	 * delayed tasks due within that second run before the next assertion.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void openEditSaveAndClose() throws Exception
	{
		// Runs every ShadowPausedAsyncTask body on the calling thread, so background work such as
		// loading or saving the file has finished by the time the next idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		File file = new File(activity.getFilesDir(), "page.pl");
		Files.write(file.toPath(), "p(1).\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(file.getPath()), true);
		idle();

		ViewManager pages = activity.findViewById(R.id.view_manager);
		// The cast relies on the page just launched for the file having become the current page.
		SourceView page = (SourceView) pages.getCurrentModelView();
		SourceEdit edit = page.findViewById(R.id.source_edit);
		assertEquals("p(1).\n", edit.getText().toString());

		Menu menu = new MenuBuilder(activity);
		activity.getMenuInflater().inflate(R.menu.source_menu, menu);
		page.prepareMenu(menu);
		// Save is hidden because the text still matches what was read from disk.
		assertFalse(menu.findItem(R.id.action_save).isVisible());
		// Build is offered until the file's directory has a project configuration.
		assertTrue(menu.findItem(R.id.action_build).isVisible());
		ConfigTable.findOrCreate(file.getParent());
		// prepareMenu is called again because item visibility changes only when the menu is
		// prepared.
		page.prepareMenu(menu);
		assertFalse(menu.findItem(R.id.action_build).isVisible());

		// A font size change keeps the gutter's place in the left padding.
		int padding = edit.getPaddingLeft();
		// Two identical changes are sent so the test can catch padding that grows with each call;
		// after both, the left padding must equal the value taken before.
		page.onPreferenceChanged(AppSettings.getPreferences(), "pref_editor_font_size");
		page.onPreferenceChanged(AppSettings.getPreferences(), "pref_editor_font_size");
		assertEquals(padding, edit.getPaddingLeft());

		// Appending makes the buffer differ from the file, which is what turns Save on.
		edit.getText().append("p(2).\n");
		page.prepareMenu(menu);
		assertTrue(menu.findItem(R.id.action_save).isVisible());
		page.onMenuItemSelected(R.id.action_save);
		idle();
		// The file now holds the whole buffer, the original line followed by the appended one.
		assertEquals("p(1).\np(2).\n", new String(Files.readAllBytes(file.toPath())));

		// Save as writes another file, and the page and its editor follow it.
		File other = new File(activity.getFilesDir(), "other.pl");
		// The command gets the new path as its argument. The assertions below check that the
		// launch descriptor and the solver's editor both report that path afterwards.
		page.onCommand(1436, other.getPath());
		idle();
		assertEquals("p(1).\np(2).\n", new String(Files.readAllBytes(other.toPath())));
		assertEquals(other.getPath(), page.getLaunch().getDescriptor().getSummary());
		assertEquals(other.getPath(), ((SourceViewPanel) page.getLaunch().getSolver()).getEditor().getFilePath());

		// The caret at the very end of the text comes back.
		edit.setSelection(edit.length());
		// onPause stores the caret at the end. setSelection(0) then overwrites the live caret, so
		// after onResume only the stored state can put it back at the end.
		page.onPause();
		edit.setSelection(0);
		page.onResume();
		idle();
		assertEquals(edit.length(), edit.getSelectionStart());

		// "Open" on an include line opens the included file.
		File included = new File(activity.getFilesDir(), "inc.pl");
		// The included file must exist on disk before Open can open it.
		Files.write(included.toPath(), "q.\n".getBytes());
		edit.getText().append(":- include(inc).\n");
		// length() - 3 puts the caret just after "inc" and before ")", inside the include
		// argument.
		edit.setSelection(edit.length() - 3);
		Menu actions = new MenuBuilder(activity);
		// The callback is given a null mode only to fill the menu, so that action_open can be
		// looked up and clicked.
		edit.getCustomSelectionActionModeCallback().onCreateActionMode(null, actions);
		edit.getCustomSelectionActionModeCallback().onActionItemClicked(null, actions.findItem(R.id.action_open));
		idle();
		// The included file is now registered as an open FileSource, keyed by its path.
		assertNotNull(ProcessRegistry.getInstance().findById(FileSource.class, included.getPath()));

		// The buffer changed after the last save (the include line was added), so Close asks
		// before discarding. The positive button confirms.
		page.onMenuItemSelected(R.id.action_close);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The lookup uses the "Save as" path, because the page followed it.
		assertNull(ProcessRegistry.getInstance().findById(FileSource.class, other.getPath()));
	}

	@Test
	public void problemsShowInTheGutterTheFeedbackBarAndTheTitleIcon() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		File file = new File(activity.getFilesDir(), "problem.pl");
		// The third line, "  r(.", is the one with the syntax error.
		Files.write(file.toPath(), "p(1).\nq :-\n  r(.\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(file.getPath()), true);
		idle();
		SourceView page = (SourceView) ((ViewManager) activity.findViewById(R.id.view_manager)).getCurrentModelView();
		SourceEdit edit = page.findViewById(R.id.source_edit);

		Map<String, Object> attributes = new HashMap<>();
		// The line_number attribute is 3, which points at the "  r(." line.
		attributes.put("line_number/1", new IntEntry(3));
		List<Problem> problems = new ArrayList<>();
		// Severity 2 is the value ScriptPresenterTest counts as an error.
		problems.add(new Problem(file.getPath(), "load", new Diagnostic(2, "Illegal start of term", 3, attributes)));
		// The problem is published under the file's path and the "load" task. The page picks it up
		// once the looper runs.
		ProblemStore.getInstance().updateProblems(file.getPath(), "load", problems);
		idle();
		assertEquals(R.drawable.error_red, page.getLaunch().getSolver().getStatusIcon());
		// Drawing onto a bitmap makes the gutter paint the problem marker. Nothing is asserted
		// here, so this step only has to finish without throwing.
		edit.draw(new Canvas(Bitmap.createBitmap(edit.getWidth(), edit.getHeight(), Bitmap.Config.ARGB_8888)));

		// The caret is moved onto the faulty term. Looper time then advances three seconds, more
		// than idle() gives, before the feedback bar is expected to show the message.
		edit.setSelection(edit.getText().toString().indexOf("r("));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TextView bar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
		assertEquals("Illegal start of term", bar.getText().toString());

		// The bar's icon opens the problems list at this problem.
		Drawable icon = bar.getCompoundDrawables()[2];
		// Index 2 of getCompoundDrawables is the right drawable. The x coordinate is the icon's
		// horizontal centre (bar width minus right padding minus half the icon width), and y is
		// the bar's vertical middle. A single ACTION_DOWN is enough for the problems screen to
		// start.
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
			bar.getWidth() - bar.getPaddingRight() - icon.getBounds().width() / 2f, bar.getHeight() / 2f, 0);
		bar.dispatchTouchEvent(down);
		assertEquals(ProblemActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The selection handed to ProblemActivity is stored as the file path, "::", and the id of
		// the file's first problem.
		assertEquals(file.getPath() + "::" + ProblemStore.getByLocation(file.getPath())[0].getId(),
			AppSettings.getString("ProblemActivity"));
	}

	@Test
	public void runFromTheMenuShowsTheProgramInAConsole() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		File file = new File(activity.getFilesDir(), "hello.pl");
		Files.write(file.toPath(), "main :- write(hello_from_source), nl.\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(file.getPath()), true);
		idle();
		ViewManager pages = activity.findViewById(R.id.view_manager);
		((SourceView) pages.getCurrentModelView()).onMenuItemSelected(R.id.action_run);

		// Polls for at most 1500 rounds of a 20 ms real sleep plus 100 ms of looper time, stopping
		// once the expected output appears. This comes to roughly 30 seconds of real time for the
		// program's output to reach the console.
		String text = "";
		for (int i = 0; i < 1500 && !text.contains("hello_from_source"); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The text is read only after the current page has switched to a ConsoleView.
			if (pages.getCurrentModelView() instanceof ConsoleView)
				text = ((TextView) ((ConsoleView) pages.getCurrentModelView()).findViewById(R.id.console_edit)).getText().toString();
		}
		// The console text doubles as the failure message.
		assertTrue(text, text.contains("hello_from_source"));
	}

	@Test
	public void aReconcileConfigurationFollowsTheEdits() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		File checker = new File(activity.getFilesDir(), "check.pl");
		Files.write(checker.toPath(), ("check(F) :- msg(informational, [task_begin(check), file_name(F)]),\n"
			+ "  open(F, read, S), read(S, T), close(S),\n"
			+ "  ( T == bad -> msg(error, [file_name(F), line_number(1), message('bad clause')]) ; true ),\n"
			+ "  msg(informational, [element(name, style, bold), region(0, 1)]),\n"
			+ "  msg(informational, [task_end(check), file_name(F)]).\n"
			+ "msg(L, As) :- writeq(message(L, As)), nl.\n").getBytes());
		PrologSystem system = AppComponents.getInstance().getSystem();
		// As the configuration form stores it: the goal as text, with File for the edited file.
		ProgramConfig check = ProgramConfig.fromTerm(system, system.newTerm("config('Check', '"
			+ checker.getPath() + "', [category(tool), terminal(none), context(reconcile, [pl], 400)])"));
		check.setGoal("check(File)");
		ConfigTable.getInstance().insertEntry(check);
		File file = new File(activity.getFilesDir(), "data.pl");
		// The data file starts with the term bad, so the first check reports an error.
		Files.write(file.toPath(), "bad.\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(file.getPath()), true);
		idle();
		ViewManager pages = activity.findViewById(R.id.view_manager);
		SourceView page = (SourceView) pages.getCurrentModelView();
		SourceEdit edit = page.findViewById(R.id.source_edit);

		// Waits for at most 200 rounds of a 20 ms sleep plus 100 ms of looper time until the
		// check's error turns the status icon red.
		for (int i = 0; i < 200 && page.getLaunch().getSolver().getStatusIcon() != R.drawable.error_red; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(R.drawable.error_red, page.getLaunch().getSolver().getStatusIcon());
		// The element message gave one style span over the first character.
		assertEquals(1, edit.getText().getSpans(0, 1, StyleHighlightSpan.class).length);

		// "bad" becomes "good" without saving. The file on disk still says bad, so the icon
		// clearing to 0 shows that the check sees the edited text.
		edit.getText().replace(0, 3, "good");
		for (int i = 0; i < 200 && page.getLaunch().getSolver().getStatusIcon() != 0; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(0, page.getLaunch().getSolver().getStatusIcon());
	}

	@Test
	public void aGutterTapSetsABreakpointThatFollowsTheEdits() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		File file = new File(activity.getFilesDir(), "gutter.pl");
		Files.write(file.toPath(), "p(1).\np(2).\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(file.getPath()), true);
		idle();
		SourceView page = (SourceView) ((ViewManager) activity.findViewById(R.id.view_manager)).getCurrentModelView();
		SourceEdit edit = page.findViewById(R.id.source_edit);

		// The tap uses x = 2, at the very left of the view, where the gutter is drawn. y is one
		// pixel above the bottom of layout line index 1, shifted by the top padding.
		Layout layout = edit.getLayout();
		// a tap near the bottom of the second line, in the view's own coordinates
		float y = edit.getPaddingTop() + layout.getLineBottom(1) - 1;
		long now = SystemClock.uptimeMillis();
		// A DOWN then an UP at the same point, 10 ms apart, make up one tap.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			edit.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, action, 2, y, 0));
		idle();
		AnnotationManager breakpoints = AnnotationManager.getInstance();
		assertEquals(1, breakpoints.getAnnotations(file.getPath()).length);
		assertEquals(2, breakpoints.getAnnotations(file.getPath())[0].getLine());
		assertEquals(1, edit.getText().getSpans(0, edit.length(), BreakpointSpan.class).length);

		// Inserting a line at the top pushes the marked clause down. After two seconds of looper
		// time the stored breakpoint line reads 3.
		edit.getText().insert(0, "p(0).\n");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, breakpoints.getAnnotations(file.getPath())[0].getLine());
	}

	@Test
	public void runningAFileWithAnErrorMarksItsLine() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		File file = new File(activity.getFilesDir(), "broken.pl");
		// The third line, "q :- (.", cannot be parsed, while the first two are valid.
		Files.write(file.toPath(), "main :- p.\np.\nq :- (.\n".getBytes());
		ProcessRegistry.getInstance().launchDefault(activity, new FileSource(file.getPath()), true);
		idle();
		SourceView page = (SourceView) ((ViewManager) activity.findViewById(R.id.view_manager)).getCurrentModelView();
		SourceEdit edit = page.findViewById(R.id.source_edit);
		page.onMenuItemSelected(R.id.action_run);

		AlertDialog dialog = null;
		// Polls for at most 300 rounds until a showing AlertDialog appears, which is the warning
		// raised because the file has errors.
		for (int i = 0; i < 300 && dialog == null; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing())
				dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("Run anyway?"));
		assertEquals(R.drawable.error_red, page.getLaunch().getSolver().getStatusIcon());
		// getLineStart(2) is where the third line starts. Exactly one ProblemSpan must lie between
		// there and the end of the text.
		int line3 = edit.getLayout().getLineStart(2);
		assertEquals(1, edit.getText().getSpans(line3, edit.length(), ProblemSpan.class).length);
	}
}
