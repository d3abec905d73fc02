/*
 * Starts MainActivity and runs Prolog programs in console pages. They are launched from menu
 * actions given as JSON, from a picked file passed to onActivityResult, or from a ProgramConfig
 * given to ProcessRegistry.launchDefault. The engine runs on its own thread, so every check goes
 * through waitFor, which polls while the main looper runs and adds the console text to a failed
 * wait's message. Dialogs are found through Robolectric's latest dialog and matched by title where
 * several follow one another. The ProcessRegistry singleton survives between tests, so
 * closeAllLaunches empties it after each one.
 */
package org.rennoro.xp.process;

import static org.rennoro.xp.Waiting.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;
import org.rennoro.xp.R;
import org.rennoro.xp.Waiting;
import org.rennoro.xp.activity.MainActivity;
import org.rennoro.xp.activity.ViewManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;
import prolog.PrologEngine;
import runtime.ProcessContext;
import settings.AppSettings;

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


    /** Lets the engine's thread and the main looper run until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The third argument supplies text describing the current page for a failed wait's
        // message.
        Waiting.waitFor(what, condition, () -> " in " + pageText());
    }

    private String pageText() {
        if (!(currentPage() instanceof ConsoleView))
            return String.valueOf(currentPage());
        String text = text();
        // Long console text is cut to its first and last 300 characters, so 1000 characters become
        // 300 + 5 + 300 = 605.
        return text.length() > 600 ? text.substring(0, 300) + " ... " + text.substring(text.length() - 300) : text;
    }

    private MenuFeature currentPage() {
        ViewManager pages = activity.findViewById(R.id.view_manager);
        return pages.getCurrentModelView();
    }

    /**
     * A ConsoleView must be in front; on any other page the cast fails.
     */
    private ConsoleEdit console() {
        return ((ConsoleView) currentPage()).findViewById(R.id.console_edit);
    }

    private String text() {
        return console().getText().toString();
    }

    private void type(String input) {
        ConsoleEdit edit = console();
        // The caret is put at the end, which is also where the appended input goes.
        edit.setSelection(edit.length());
        edit.getText().append(input);
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String titleOf(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // A dialog with no title view gives an empty string, so a wait for a title never matches
        // it.
        return title == null ? "" : title.getText().toString();
    }

    /**
     * The title comes from the string resource. A wait started while an earlier dialog is showing
     * holds until a dialog with exactly this title is the newest one shown.
     */
    private AlertDialog dialogTitled(int titleId) throws InterruptedException {
        String title = activity.getString(titleId);
        waitFor("the dialog " + title, () -> latestDialog() != null && latestDialog().isShowing() && title.equals(titleOf(latestDialog())));
        return latestDialog();
    }

    private AlertDialog shownDialog() throws InterruptedException {
        waitFor("a question", () -> latestDialog() != null && latestDialog().isShowing());
        return latestDialog();
    }

    /**
     * Launches live in the registry, which outlives a test: each is removed and its process
     * destroyed before the next test. Without its listeners the activity does not open the
     * welcome again.
     */
    public static void closeAllLaunches() throws InterruptedException {
        ProcessRegistry registry = ProcessRegistry.getInstance();
        registry.onStop();
        List<ProcessContext> contexts = new ArrayList<>();
        // The first launch is always the one removed, so the loop needs stopAndRemove to shrink
        // the registry. The hosts of ScriptHost solvers are kept so they can be closed afterwards.
        while (registry.size() > 0) {
            LaunchSpec launch = registry.getProcessAt(0);
            if (launch.getSolver() instanceof ScriptHost)
                contexts.add(((ScriptHost) launch.getSolver()).getHost());
            registry.stopAndRemove(launch);
        }
        // Each context reports its close through the counter. The poll allows up to 500 rounds of
        // 20 ms, about 10 s, idles the main looper each round, and stops early once every context
        // has closed. It does not fail when the time runs out.
        AtomicInteger closed = new AtomicInteger();
        for (ProcessContext context : contexts)
            context.close(closed::incrementAndGet);
        for (int i = 0; i < 500 && closed.get() < contexts.size(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @After
    public void removeLaunches() throws InterruptedException {
        closeAllLaunches();
    }

    /**
     * Writes the program to a new temporary .pl file and makes a named configuration for it with
     * the given goal.
     */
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
        // The output starts with the reversed list, beginning 30, 29, 28. The run's name is both
        // the title and the key of the newest recent run.
        assertTrue(text().startsWith("[30,29,28,"));
        assertEquals("Naive Reverse", activity.getTitle().toString());
        assertEquals("Naive Reverse", AppSettings.getInstance().getRecentRuns().get(0).getKeyPart());
    }

    @Test
    public void quickLoadRunsAPickedFile() throws Exception {
        start();
        File file = File.createTempFile("quick", ".pl");
        Files.write(file.toPath(), "main :- write(quick), nl.\n".getBytes(StandardCharsets.UTF_8));
        // The picked file arrives as a result for request code 1336 with the file's URI; its
        // main/0 writes quick.
        activity.onActivityResult(1336, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("the program's output", () -> currentPage() instanceof ConsoleView && text().startsWith("quick\n"));
        // a file with no main/0 (SWI's library has one) asks which predicate to call
        File bare = File.createTempFile("bare", ".pl");
        Files.write(bare.toPath(), "hello :- write(hi), nl.\n".getBytes(StandardCharsets.UTF_8));
        activity.onActivityResult(1336, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bare)));
        // The undefined-predicate question is accepted first; the next dialog must offer to call
        // hello, the file's only predicate.
        dialogTitled(R.string.undefined_predicate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the offer to call hello", () -> latestDialog().isShowing() && ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString().startsWith("Call hello"));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("hello's output", () -> currentPage() instanceof ConsoleView && text().startsWith("hi\n"));
    }

    @Test
    public void topLevelLoopAnswersQueriesAndCloses() throws Exception {
        start();
        activity.handleMenuAction("{\"action\":\"top-level-loop\"}");
        waitFor("the prompt", () -> currentPage() instanceof ConsoleView && text().endsWith("?- "));
        type("X is 6*7.\n");
        // Each answer is followed by a new ?- prompt.
        waitFor("the answer", () -> text().contains("X = 42\n?- "));
        // ';' asks for the next answer, false says there are no more; Enter alone ends the query.
        type("member(X, [a,b,c]), X \\== c.\n");
        waitFor("the first answer", () -> text().endsWith("X = a\n"));
        type(";\n");
        waitFor("the next answer", () -> text().endsWith("X = b\n"));
        type(";\n");
        // The typed ; and newline stay in the console text, so after the last answer the text ends
        // with X = b, the echoed ;, then false and the prompt.
        waitFor("no more answers", () -> text().endsWith("X = b\n;\nfalse\n?- "));
        type("member(X, [a,b]).\n");
        waitFor("the first answer", () -> text().endsWith("X = a\n"));
        type("\n");
        // The extra newline in the expected end is the echo of the bare Enter.
        waitFor("the end of the query", () -> text().endsWith("X = a\n\n?- "));
        type("foo(.\n");
        waitFor("the syntax error", () -> text().contains("Error: ") && text().endsWith("?- "));

        // Share hands the text on, and the console still takes input afterwards.
        ConsoleView page = (ConsoleView) currentPage();
        page.onMenuItemSelected(R.id.action_share);
        // Share starts a chooser. The intent inside it carries the console text, which still holds
        // the first answer.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("X = 42"));

        // Consult loads the picked file into the running loop.
        File file = File.createTempFile("greet", ".pl");
        Files.write(file.toPath(), "greet :- write(hi), nl.\n".getBytes(StandardCharsets.UTF_8));
        // Command 1436 with the file path must be handled, and the consult then answers true.
        assertTrue(page.onCommand(1436, file.getPath()));
        waitFor("the consult", () -> text().endsWith("true\n?- "));
        type("greet.\n");
        waitFor("the consulted predicate", () -> text().contains("hi\ntrue\n?- "));

        // The history button recalls the queries typed before, newest first.
        activity.findViewById(R.id.fab).performClick();
        // The newest query, greet., is placed after the prompt but not sent.
        assertTrue(text(), text().endsWith("?- greet."));

        // Removing the idle loop needs no answer to a dialog in this test. The page is gone once
        // its configuration can no longer be found by name.
        page.onMenuItemSelected(R.id.action_remove);
        idle();
        waitFor("the page to go", () -> ProcessRegistry.getInstance().findByName(ProgramConfig.class, "Top-level Loop") == null);
        waitFor("the welcome page", () -> currentPage() != null && !(currentPage() instanceof ConsoleView));
    }

    @Test
    public void suspendBreaksARunningQueryAndResumeGoesOn() throws Exception {
        start();
        activity.handleMenuAction("{\"action\":\"top-level-loop\"}");
        waitFor("the prompt", () -> currentPage() instanceof ConsoleView && text().endsWith("?- "));
        ConsoleView page = (ConsoleView) currentPage();
        // The engine is reached through the launch's solver, cast to ConsoleView2, and its host.
        PrologEngine engine = ((ConsoleView2) page.getLaunch().getSolver()).getHost().getEngine();
        type("between(1, 10000000, N), N >= 10000000.\n");
        // The query counts to ten million before it succeeds. Suspending only after the engine
        // leaves idle makes the suspend reach a running query.
        waitFor("the query to run", () -> !engine.isIdle());
        page.onMenuItemSelected(R.id.action_suspend);
        // the loop of built-ins stops at its next port, as a break, with no answer yet
        waitFor("the break", () -> engine.isIdle() && engine.getResult() == 5 && (engine.getSignal() & 2) != 0);
        assertFalse(text().contains("N = "));
        page.onMenuItemSelected(R.id.action_resume);
        // Resume finishes the same query, whose only answer is N = 10000000.
        waitFor("the answer", () -> text().contains("N = 10000000\n?- "));
    }

    @Test
    public void removingARunningProgramStopsIt() throws Exception {
        start();
        // repeat, fail never ends, so the program is still running when it is removed.
        ProgramConfig config = programConfig("Busy", "main :- write(busy), nl, repeat, fail.\n", "main");
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        waitFor("the program's output", () -> currentPage() instanceof ConsoleView && text().startsWith("busy"));
        ConsoleView page = (ConsoleView) currentPage();
        ConsoleView2 session = (ConsoleView2) page.getLaunch().getSolver();
        page.onMenuItemSelected(R.id.action_remove);
        // Removing a running program asks a question first. The positive button confirms, after
        // which the launch is gone and its host must be detached.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the page to go", () -> ProcessRegistry.getInstance().findByName(ProgramConfig.class, "Busy") == null);
        assertTrue(session.getHost().isDetached());
    }

    @Test
    public void anUndefinedGoalOffersTheLoadedPredicates() throws Exception {
        start();
        // The file does not define the goal missing, so the launch asks about it first.
        ProgramConfig config = programConfig("Undefined", "hello :- write(hello), nl.\nbye :- write(bye), nl.\n", "missing");
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        dialogTitled(R.string.undefined_predicate).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog choose = dialogTitled(R.string.call_predicate);
        ListView list = choose.findViewById(R.id.list_view);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.append(((prolog.PrologPredicate) list.getAdapter().getItem(i)).getGoalText()).append(";");
        // The list shows bye before hello, the reverse of their order in the file; each goal is
        // followed here by a semicolon.
        assertEquals("bye;hello;", names.toString());
        androidx.appcompat.widget.SearchView search = choose.findViewById(R.id.search_view);
        // Filtering by by leaves only bye, which is then selected and called.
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
        AlertDialog bind = dialogTitled(R.string.bind_variable);
        ListView list = bind.findViewById(R.id.list_view);
        // Connectivity is an info variable and is replaced by its value; Value is left to the user.
        assertEquals(1, list.getAdapter().getCount());
        EditText value = list.getChildAt(0).findViewById(R.id.edit_text);
        value.setText("hello(world)");
        bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first line must be the bound hello(world). The pattern accepts either connected or
        // disconnected as Connectivity's value.
        waitFor("the bound goal's output", () -> currentPage() instanceof ConsoleView && text().matches("(?s)hello\\(world\\)\n(dis)?connected\n.*"));
    }

    @Test
    public void manyGoalVariablesKeepTheirValuesWhenScrolled() throws Exception {
        start();
        ProgramConfig config = programConfig("Many", "show(L) :- findall(I-X, (nth1(I, L, X), atom(X)), Bound), write(Bound), nl.\n",
                "show([A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T])");
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        AlertDialog bind = dialogTitled(R.string.bind_variables);
        ListView list = bind.findViewById(R.id.list_view);
        // Selecting position 19 scrolls to the last of the 20 variables, so the rows checked are
        // ones shown after scrolling.
        list.setSelection(19);
        idle();
        // Each row shown after scrolling names its own variable and takes its value.
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            EditText value = list.getChildAt(i).findViewById(R.id.edit_text);
            // Position p holds the variable at index p, so its hint is the p-th letter from A and
            // its value is the same letter in lower case. For position 19 that is hint T, value t
            // and entry 20-t, since nth1 counts from 1.
            int position = list.getFirstVisiblePosition() + i;
            String name = String.valueOf((char) ('a' + position));
            assertEquals(name.toUpperCase(), value.getHint().toString());
            value.setText(name);
            expected.append(expected.length() == 0 ? "[" : ",").append(position + 1).append('-').append(name);
        }
        assertTrue(list.getFirstVisiblePosition() > 0);
        bind.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Variables left unset stay unbound and fail atom/1, so the output lists only the entries
        // filled in here.
        waitFor("the bound goal's output", () -> currentPage() instanceof ConsoleView && text().startsWith(expected + "]\n"));
    }

    @Test
    public void aProgramWithLoadErrorsAsksToRunAnyway() throws Exception {
        start();
        // The second clause does not parse, so the launch reports a problem; accepting it runs
        // main anyway.
        ProgramConfig config = programConfig("Faulty", "main :- write(ran), nl.\nbroken( :- .\n", "main");
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        dialogTitled(R.string.problem).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the program's output", () -> currentPage() instanceof ConsoleView && text().contains("ran\n"));
    }
}
