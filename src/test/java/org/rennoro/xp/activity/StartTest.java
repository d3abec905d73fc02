package org.rennoro.xp.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.ui.MenuFeature;
import org.rennoro.xp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: the real App and MainActivity under Robolectric. Prints the title and the page
 * shown, and saves screenshots of the main screen and of the open drawer (README: start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest
{
	@Test
	public void start() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewManager pages = activity.findViewById(R.id.view_manager);
		// The first page (the welcome) loads on a worker thread: run the looper until it shows.
		for (int i = 0; i < 60 && pages.getChildCount() == 0; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
			Thread.sleep(250);
		}
		MenuFeature page = pages.getCurrentModelView();
		System.out.println("title: " + activity.getTitle());
		System.out.println("page shown: " + (page == null ? "none" : page.getClass().getSimpleName()
			+ " " + page.getLaunch().getTitle()) + " (" + pages.getChildCount() + " pages)");
		screenshot(activity, "main.png");

		DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
		drawer.openDrawer(GravityCompat.START);
		screenshot(activity, "main-drawer.png");
		assertNotNull(activity.getSupportActionBar());
	}

	/**
	 * Draws frames until the screen settles (Robolectric draws none by itself, and a drawer moves
	 * only while it is drawn); returns the last one.
	 */
	static Bitmap settle(MainActivity activity)
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int frame = 0; frame < 3; frame++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			root.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	static void screenshot(MainActivity activity, String name) throws Exception
	{
		Bitmap bitmap = settle(activity);
		File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		dir.mkdirs();
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file);
	}
}
