package org.rennoro.xp.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.ui.MenuFeature;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;

/**
 * Issue 6: run configurations in the console, from the start of the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsoleRunTest {
    private MainActivity activity;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the engine's thread and the main looper run until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("waiting for " + what + " in " + pageText(), condition.getAsBoolean());
    }

    private String pageText() {
        if (!(currentPage() instanceof ConsoleView))
            return String.valueOf(currentPage());
        String text = text();
        return text.length() > 600 ? text.substring(0, 300) + " ... " + text.substring(text.length() - 300) : text;
    }

    private MenuFeature currentPage() {
        ViewManager pages = activity.findViewById(R.id.view_manager);
        return pages.getCurrentModelView();
    }

    private ConsoleEdit console() {
        return ((ConsoleView) currentPage()).findViewById(R.id.console_edit);
    }

    private String text() {
        return console().getText().toString();
    }

    private void type(String input) {
        ConsoleEdit edit = console();
        edit.setSelection(edit.length());
        edit.getText().append(input);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ProgramConfig programConfig(String name, String program, String goal) throws Exception {
        File file = File.createTempFile("program", ".pl");
        Files.write(file.toPath(), program.getBytes(StandardCharsets.UTF_8));
        ProgramConfig config = new ProgramConfig(name, file.getPath());
        config.setGoal(goal);
        return config;
    }

    @Test
    public void naiveReverseRunsInAConsole() throws Exception {
        start();
        activity.handleMenuAction("{\"action\":\"naive-reverse\"}");
        waitFor("a console page", () -> currentPage() instanceof ConsoleView);
        waitFor("the program's output", () -> text().contains("reversals in"));
        assertTrue(text().startsWith("[30,29,28,"));
        assertEquals("Naive Reverse", activity.getTitle().toString());
    }

    @Test
    public void topLevelLoopAnswersQueriesAndCloses() throws Exception {
        start();
        activity.handleMenuAction("{\"action\":\"top-level-loop\"}");
        waitFor("the prompt", () -> currentPage() instanceof ConsoleView && text().endsWith("?- "));
        type("X is 6*7.\n");
        waitFor("the answer", () -> text().contains("X = 42\n?- "));
        type("atom_length(abc, N).\n");
        waitFor("the second answer", () -> text().contains("N = 3\n?- "));
        type("foo(.\n");
        waitFor("the syntax error", () -> text().contains("Error: ") && text().endsWith("?- "));

        // The history button recalls the queries typed before, newest first.
        System.out.println("DEBUG fab=" + activity.findViewById(R.id.fab).getVisibility() + " rows=" + history.HistoryStore.queryHistory("Top-level Loop", "").getCount()
            + " session cursor=" + ((ConsoleView2) ((ConsoleView) currentPage()).getLaunch().getSolver()).getCursor());
        activity.findViewById(R.id.fab).performClick();
        assertTrue(text(), text().endsWith("?- atom_length(abc, N)."));

        ConsoleView page = (ConsoleView) currentPage();
        page.onMenuItemSelected(R.id.action_remove);
        idle();
        AlertDialog confirm = latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the page to go", () -> ProcessRegistry.getInstance().findByName(ProgramConfig.class, "Top-level Loop") == null);
        waitFor("the welcome page", () -> currentPage() != null && !(currentPage() instanceof ConsoleView));
    }

    @Test
    public void anUndefinedGoalOffersTheLoadedPredicates() throws Exception {
        start();
        ProgramConfig config = programConfig("Undefined", "hello :- write(hello), nl.\nbye :- write(bye), nl.\n", "missing");
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        waitFor("the undefined-predicate dialog", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog choose = latestDialog();
        ListView list = choose.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        androidx.appcompat.widget.SearchView search = choose.findViewById(R.id.search_view);
        search.setQuery("by", false);
        idle();
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the chosen predicate's output", () -> currentPage() instanceof ConsoleView && text().contains("bye"));
    }

    @Test
    public void goalVariablesAreBoundOrExpanded() throws Exception {
        start();
        ProgramConfig config = programConfig("Bind", "show(X, F) :- write(X), nl, write(F), nl.\n", "show(Value, Connectivity)");
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        waitFor("the bind dialog", () -> latestDialog() != null && latestDialog().isShowing());
        AlertDialog bind = latestDialog();
        ListView list = bind.findViewById(R.id.list_view);
        // Connectivity is an info variable and is replaced by its value; Value is left to the user.
        assertEquals(1, list.getAdapter().getCount());
        EditText value = list.getChildAt(0).findViewById(R.id.edit_text);
        value.setText("hello(world)");
        bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the bound goal's output", () -> currentPage() instanceof ConsoleView && text().matches("(?s)hello\\(world\\)\n(dis)?connected\n.*"));
    }

    @Test
    public void aProgramWithLoadErrorsAsksToRunAnyway() throws Exception {
        start();
        ProgramConfig config = programConfig("Faulty", "main :- write(ran), nl.\nbroken( :- .\n", "main");
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        waitFor("the run-anyway question", () -> latestDialog() != null && latestDialog().isShowing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the program's output", () -> currentPage() instanceof ConsoleView && text().contains("ran\n"));
        assertNotNull(ConfigTable.findByName("Top-level Loop"));
    }
}
