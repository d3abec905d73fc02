/*
 * Builds a .ql archive by loading a Prolog module into a fresh PrologSystem and saving it. It then
 * launches the archive in MainActivity, reads the object browser's laid-out rows, runs the archive
 * and closes the page. A second test uses ObjectView.ModuleItem directly to check that it keeps
 * the predicates it read when it was made. Each test creates its own activity and temporary files.
 */
package org.rennoro.xp.object;

import static org.rennoro.xp.Waiting.idle;
import static org.rennoro.xp.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.ui.MenuFeature;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.process.ConsoleView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.debug.ui.ProcessRegistry;
import components.AppComponents;
import prolog.PrologModule;
import prolog.PrologSystem;

/**
 * Opening a compiled .ql file shows the object browser: its modules and, per module, the
 * predicates with their clause counts; Run runs it in a console; Close removes the page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ObjectViewTest {
    private MainActivity activity;



    private MenuFeature currentPage() {
        ViewManager pages = activity.findViewById(R.id.view_manager);
        return pages.getCurrentModelView();
    }

    /**
     * Reads only the rows laid out as children of the list, so rows scrolled out of view are not
     * included.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text_view)).getText().toString());
        return rows;
    }

    @Test
    public void listsModulesAndPredicatesOfAnArchive() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        File source = File.createTempFile("family", ".pl");
        Files.write(source.toPath(), (":- module(family, [grand/2]).\n"
                + "parent(tom, bob).\nparent(bob, ann).\nparent(bob, pat).\n"
                + "grand(X, Z) :- parent(X, Y), parent(Y, Z).\n"
                + "user:main :- forall(family:grand(X, Z), (write(X-Z), nl)).\n").getBytes(StandardCharsets.UTF_8));
        // The archive sits beside the source, with the extension changed from .pl to .ql.
        File archive = new File(source.getPath().replace(".pl", ".ql"));
        PrologSystem system = AppComponents.createSystem();
        // Both load and save must return 0, and the system is destroyed before the launch.
        assertEquals(0, system.load(source.getPath(), 768));
        assertEquals(0, system.save(archive.getPath(), 0));
        system.destroy();

        ProcessRegistry.getInstance().launch(activity, archive.getPath(), true);
        waitFor("the object browser", () -> currentPage() instanceof ObjectView);
        ObjectView view = (ObjectView) currentPage();
        RecyclerView list = view.findViewById(R.id.recycler_view);
        waitFor("its rows", () -> list.getChildCount() > 0);
        List<String> rows = rows(list);
        String all = String.join("\n", rows);
        // family defines two predicates, parent/2 with 3 clauses and grand/2 with 1; main is
        // defined in user, so it is not counted under family.
        assertTrue(all, all.contains("module(family,2)"));
        assertTrue(all, all.contains("predicate(parent/2,3,"));
        assertTrue(all, all.contains("predicate(grand/2,1,"));

        // Run runs the archive through a configuration, in a console
        view.onMenuItemSelected(R.id.action_run);
        waitFor("the program's output", () -> currentPage() instanceof ConsoleView
                && ((ConsoleView) currentPage()).<TextView>findViewById(R.id.console_edit).getText().toString().contains("tom-ann"));

        ViewManager pages = activity.findViewById(R.id.view_manager);
        // Run left the console in front, so the browser is shown again before Close is selected on
        // it.
        pages.setDisplayedChild(pages.indexOfChild(view));
        view.onMenuItemSelected(R.id.action_close);
        waitFor("the page to close", () -> pages.indexOfChild(view) < 0);
    }

    @Test
    public void rowsFollowThePredicatesReadNotTheLiveCount() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File source = File.createTempFile("mod", ".pl");
        Files.write(source.toPath(), ":- module(m, []).\na(1).\nb(1).\n".getBytes(StandardCharsets.UTF_8));
        File more = File.createTempFile("more", ".pl");
        Files.write(more.toPath(), "m:c(1).\n".getBytes(StandardCharsets.UTF_8));
        PrologSystem system = AppComponents.createSystem();
        assertEquals(0, system.load(source.getPath(), 768));
        PrologModule module = null;
        for (PrologModule each : system.getModules())
            if (each.getName().equals("m"))
                module = each;
        // The item is made while m has a/1 and b/1, so it reports 2 children.
        ObjectView.ModuleItem item = new ObjectView.ModuleItem(module);
        assertEquals(2, item.getChildCount());

        // Loading more.pl adds m:c/1 and raises the module's live count to 3. The item still
        // reports 2, and its second predicate is still b, as read when it was made.
        assertEquals(0, system.load(more.getPath(), 768));
        assertEquals(3, module.getPredicateCount());
        assertEquals(2, item.getChildCount());
        assertEquals("b", item.getPredicate(1).getFunctor().getName());
        system.destroy();
    }
}
