package org.rennoro.xp.activity;

import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TmpShellRecreateTest
{
	@Test public void recreate() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ViewManager vm = c.get().findViewById(R.id.view_manager);
		for (int i = 0; i < 60 && vm.getChildCount() == 0; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(250); }
		c.get().handleMenuAction("{\"action\":\"top-level-loop\"}");
		for (int i = 0; i < 60 && vm.getChildCount() < 2; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(250); }
		System.out.println("DBG before pages " + vm.getChildCount() + " shown " + vm.getDisplayedChild() + " title " + c.get().getTitle());
		vm.setDisplayedChild(0);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("DBG switched shown " + vm.getDisplayedChild() + " title " + c.get().getTitle());
		c.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewManager vm2 = c.get().findViewById(R.id.view_manager);
		System.out.println("DBG after pages " + vm2.getChildCount() + " shown " + vm2.getDisplayedChild() + " title " + c.get().getTitle() + " registry " + app.debug.ui.ProcessRegistry.getInstance().size());
		app.debug.ui.ProcessRegistry r = app.debug.ui.ProcessRegistry.getInstance();
		r.stopAndRemove(r.getProcessAt(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("DBG removed pages " + vm2.getChildCount() + " title " + c.get().getTitle());
	}
}
