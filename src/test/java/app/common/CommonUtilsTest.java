/*
 * Checks helpers that the app's screens share, run under Robolectric. Count toasts pick a singular
 * or plural noun resource, and path helpers split document URIs and plain paths. The range check
 * accepts only integer text inside its bounds. An export task that finishes while its activity is
 * stopped still toasts its result and leaves no progress dialog once the activity returns. The
 * last test holds the task's background work in a list, so it runs only after the activity has
 * been paused and stopped.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.source.ExportTask;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The messages, names and checks that the menus, pickers and config forms rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CommonUtilsTest
{
	@Test
	public void countMessagesTakeTheSingularForOneAndThePluralElse()
	{
		Context context = RuntimeEnvironment.getApplication();
		MessageUtils.showCountMessage(context, R.string.configs_imported, 1, R.string.config_plural, R.string.config_singular);
		// With a count of 1 the singular resource fills the message; for 3 the plural one does.
		assertEquals("1 configuration imported", ShadowToast.getTextOfLatestToast());
		MessageUtils.showCountMessage(context, R.string.configs_imported, 3, R.string.config_plural, R.string.config_singular);
		assertEquals("3 configurations imported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void documentUrisGiveTheirFileAndFolderNames()
	{
		// The path is percent-encoded, with %3A for ':' and %2F for '/'. So the file name is the
		// last decoded segment, and the parent keeps the decoded 'primary:prolog'.
		String doc = "content://com.android.externalstorage.documents/document/primary%3Aprolog%2Fqueens.pl";
		assertEquals("queens.pl", PathUtils.getFileName(doc));
		assertEquals("content://com.android.externalstorage.documents/document/primary:prolog", PathUtils.getParentPath(doc));
		assertEquals("/sdcard/my files/a.pl", UriUtils.parseUri("/sdcard/my files/a.pl").getPath());
		// A bare name with no separator has no parent, so null comes back.
		assertNull(UriUtils.getParentPath("a.pl"));
	}

	@Test
	public void rangeChecksRejectOtherTextAndNumbersOutside()
	{
		assertEquals(64, NumberValidator.checkRange("64", 1, 1024));
		// Zero and 2000 lie outside 1..1024, and 'lots' is not a number. Each must throw
		// IllegalArgumentException, and fail(text) names any input that got through.
		for (String text : new String[] { "0", "2000", "lots" })
			try
			{
				NumberValidator.checkRange(text, 1, 1024);
				fail(text);
			}
			catch (IllegalArgumentException expected)
			{
			}
	}

	@Test
	public void aProgressTaskEndingAfterItsScreenWasLeftClosesItsDialog() throws Exception
	{
		List<Runnable> running = new ArrayList<>();
		// The executor only collects the task's background Runnable, so the work runs when the
		// test runs the list itself.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		File dir = new File(controller.get().getFilesDir(), "project");
		dir.mkdirs();
		new ExportTask(controller.get()).execute(dir.getPath(), new File(dir, "out.ql").getPath());
		// Lets the main-thread steps that execute queued run before any background work does.
		shadowOf(Looper.getMainLooper()).idle();
		// the user leaves the screen while the export runs
		controller.pause().stop();
		// The export work runs only now, with the activity stopped, and the next idle delivers its
		// result to the main thread.
		running.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		// The toast still appears even though the screen was stopped when the task ended.
		assertEquals("Exported to " + dir.getPath(), ShadowToast.getTextOfLatestToast());
		controller.start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		// After the activity comes back, no ProgressDialogFragment may remain in its fragment
		// manager.
		assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ProgressDialogFragment));
	}
}
