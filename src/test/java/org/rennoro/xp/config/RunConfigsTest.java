/*
 * Checks the run configurations screen against the configuration table: listing, adding with
 * validation, editing with a discard prompt, running and deleting from the long-press menu, and
 * export and import. Several tests start from the two entries Naive Reverse and Top-level Loop and
 * assert the whole list as one string after each change. File picks are not shown on screen;
 * onActivityResult is called directly with a file URI, and the request code decides whether the
 * file is imported or exported. Background work is awaited with Waiting.waitFor on a toast or a
 * table lookup, and ShadowPausedAsyncTask's executor is replaced where a test must decide when an
 * import runs.
 */
package org.rennoro.xp.config;

import static org.rennoro.xp.Waiting.idle;
import static org.rennoro.xp.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rennoro.xp.R;
import org.rennoro.xp.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import app.common.IndeterminateDialogFragment;
import app.config.ConfigTable;
import app.config.ImportConfigTask;
import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;
import org.rennoro.xp.process.ConsoleRunTest;

/**
 * Issue 9: the run configurations screen over the Config table, import and export.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunConfigsTest {



    /**
     * Launches started here, by the long-press run or by autostart, are closed so they cannot
     * reach the next test.
     */
    @After
    public void removeLaunches() throws InterruptedException {
        ConsoleRunTest.closeAllLaunches();
    }

    /**
     * Appends each adapter item's text followed by a semicolon. Two items A and B give "A;B;", and
     * an empty list gives "".
     */
    private static String names(ListView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            b.append(list.getAdapter().getItem(i)).append(';');
        return b.toString();
    }

    private static void fill(RunConfigsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Stands in for the file picker. The request code alone tells the activity whether the file is
     * an import source or an export target.
     */
    private static void returnPicked(RunConfigsActivity activity, int requestCode, File file) {
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void configurationsAreListedAddedEditedAndDeleted() throws Exception {
        // The controller is kept so this activity can later be paused, stopped and destroyed, and
        // a fresh one built to prove the saved values persist.
        ActivityController<RunConfigsActivity> controller = Robolectric.buildActivity(RunConfigsActivity.class).setup();
        RunConfigsActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list_view);
        assertEquals("Naive Reverse;Top-level Loop;", names(list));

        File program = File.createTempFile("hello", ".pl");
        Files.write(program.toPath(), "hello :- write(hi), nl.\n".getBytes(StandardCharsets.UTF_8));
        // action_add opens an empty form. Its fields are then filled by id before saving.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        fill(activity, R.id.location_edit_text, program.getPath());
        fill(activity, R.id.goal_edit_text, "hello");
        ((Spinner) activity.findViewById(R.id.terminal_spinner)).setSelection(1);
        // An empty name is refused with its message, and so is a heap size out of range.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // The name is still empty at this point, so saving shows the invalid_config toast and
        // stores nothing.
        assertEquals(activity.getString(R.string.invalid_config), ShadowToast.getTextOfLatestToast());
        fill(activity, R.id.name_edit_text, "Hello");
        fill(activity, R.id.heap_min_size_edit_text, "2");
        // A minimum heap of 2 marks the field with an error as soon as the text is set, before any
        // save. The save that follows leaves no Hello entry in the table.
        assertNotNull(((EditText) activity.findViewById(R.id.heap_min_size_edit_text)).getError());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        assertNull(ConfigTable.findByName("Hello"));
        fill(activity, R.id.heap_min_size_edit_text, "32");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // With 32 the save succeeds, and Hello is listed ahead of the two existing entries.
        assertEquals("Hello;Naive Reverse;Top-level Loop;", names(list));

        // Leaving an edit with unsaved changes asks first; discarding keeps the stored one.
        list.performItemClick(null, 0, 0);
        fill(activity, R.id.goal_edit_text, "bye");
        // Back with an edited goal shows a dialog. Its negative button discards the edit, so the
        // stored key stays "hello".
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the button click before the table is read.
        idle();
        assertEquals("hello", ConfigTable.findByName("Hello").getKey());

        // Edited, and still changed after the screen is opened again.
        list.performItemClick(null, 0, 0);
        fill(activity, R.id.goal_edit_text, "greet");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Saving and then rebuilding the screen shows the values come from the table, not from the
        // old screen's fields. The 32 and the terminal chosen at spinner position 1, stored as
        // Text, come back.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(RunConfigsActivity.class).setup().get();
        list = activity.findViewById(R.id.list_view);
        ProgramConfig hello = (ProgramConfig) list.getAdapter().getItem(0);
        assertEquals("greet", hello.getKey());
        assertEquals(32, hello.getHeapMinSize());
        assertEquals("Text", hello.getTerminal());

        // Held, it runs in the main screen, which asks about the undefined goal; its actions also delete it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog held = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu runs the entry. The screen then finishes and the run
        // continues in a new MainActivity.
        held.getListView().performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The saved goal is greet, but the file defines only hello, so the run raises a question
        // dialog. It is recognised as any dialog newer than the long-press one.
        waitFor("the run's question", () -> ShadowDialog.getLatestDialog() != held);
        Context owner = ShadowDialog.getLatestDialog().getContext();
        // A dialog's context may be a wrapper around the activity, so base contexts are unwrapped
        // until an Activity is reached. That activity must be the new main screen.
        while (!(owner instanceof Activity))
            owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(main, owner);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 3 of the actions menu deletes the entry, leaving only the two starting
        // configurations.
        actions.getListView().performItemClick(null, 3, 3);
        idle();
        assertEquals("Naive Reverse;Top-level Loop;", names(list));
    }

    @Test
    public void exportedConfigurationsComeBackWholeOnImport() throws Exception {
        ProgramConfig sized = new ProgramConfig("Sized", "/tmp/sized.pl");
        sized.setGoal("go(1)");
        sized.setCategory("Game");
        sized.setTerminal("VT100");
        // The sizes are written into the bundle by key and the config is rebuilt from it. This
        // gives the export non-default values that must survive the round trip.
        Bundle values = sized.toBundle();
        values.putInt("heap_min_size", 40);
        values.putInt("stack_min_size", 12);
        values.putInt("trail_min_size", 6);
        values.putInt("heap_gc_margin", 30);
        ConfigTable.getInstance().insertEntry(new ProgramConfig(values));

        RunConfigsActivity activity = Robolectric.buildActivity(RunConfigsActivity.class).setup().get();
        File exported = File.createTempFile("configs", ".pl");
        // 1637 is the request code that leads to the exported toast here. The export writes the
        // two starting entries plus Sized, three in all.
        returnPicked(activity, 1637, exported);
        waitFor("3 configurations exported", () -> ShadowToast.showedToast("3 configurations exported"));

        // Deletes every entry findWhere(null) returns, so the import has to bring back all three.
        for (ProgramConfig config : ConfigTable.findWhere(null))
            ConfigTable.getInstance().deleteEntry(config.getId());
        // Clears earlier toasts so the next wait only sees what the import shows.
        ShadowToast.reset();
        returnPicked(activity, 1636, exported);
        waitFor("3 configurations imported", () -> ShadowToast.showedToast("3 configurations imported"));
        assertEquals("Naive Reverse;Sized;Top-level Loop;", names(activity.findViewById(R.id.list_view)));
        ProgramConfig back = ConfigTable.findByName("Sized");
        // The summary and every field set above, including the four sizes, must come back equal.
        assertEquals(sized.getSummary(), back.getSummary());
        assertEquals("go(1)", back.getKey());
        assertEquals("Game", back.getCategory());
        assertEquals("VT100", back.getTerminal());
        assertEquals(40, back.getHeapMinSize());
        assertEquals(12, back.getStackMinSize());
        assertEquals(6, back.getTrailMinSize());
        assertEquals(30, back.getHeapGcMargin());

        // a goal's variables keep the names they were read with, so that placeholders expand
        File build = File.createTempFile("build", ".pl");
        // The imported text is a config/3 fact, and File is an unbound variable in its goal
        // option. It must be stored under that same name, not a renamed one.
        Files.write(build.toPath(), "config('Compile pl', 'builder.pl', [goal(build(File))]).\n".getBytes(StandardCharsets.UTF_8));
        returnPicked(activity, 1636, build);
        waitFor("1 configuration imported", () -> ShadowToast.showedToast("1 configuration imported"));
        assertEquals("build(File)", ConfigTable.findByName("Compile pl").getKey());
    }

    /** Picks a file with the configuration for import; the import's task waits in running. */
    private ActivityController<RunConfigsActivity> holdImport(String config, List<Runnable> running) throws Exception {
        File file = File.createTempFile("configs", ".pl");
        Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
        // Queues AsyncTask work in the list instead of running it, so the caller decides when the
        // import runs relative to lifecycle changes.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        ActivityController<RunConfigsActivity> controller = Robolectric.buildActivity(RunConfigsActivity.class).setup();
        returnPicked(controller.get(), 1636, file);
        // Runs the main-thread work up to the point where the import's task is queued.
        idle();
        return controller;
    }

    @Test
    public void anImportEndingAfterTheScreenWasLeftStillCounts() throws Exception {
        List<Runnable> running = new ArrayList<>();
        ActivityController<RunConfigsActivity> controller = holdImport("config('Later', '/tmp/later.pl', [goal(main)]).\n", running);
        // the user leaves the screen while the import runs
        controller.pause().stop();
        // The queued task runs only after pause and stop. Its result must still reach the table
        // and show its toast.
        running.forEach(Runnable::run);
        waitFor("1 configuration imported", () -> ShadowToast.showedToast("1 configuration imported"));
        assertEquals("main", ConfigTable.findByName("Later").getKey());
    }

    @Test
    public void anImportGoesOnWhenTheDeviceTurns() throws Exception {
        List<Runnable> running = new ArrayList<>();
        ActivityController<RunConfigsActivity> controller = holdImport("config('Turned', '/tmp/turned.pl', [goal(main)]).\n", running);
        // Destroys and rebuilds the activity as a configuration change does, while the import is
        // still queued.
        controller.recreate();
        running.forEach(Runnable::run);
        waitFor("1 configuration imported", () -> ShadowToast.showedToast("1 configuration imported"));
        // its wait dialog does not stay on the turned screen
        assertTrue(controller.get().getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof IndeterminateDialogFragment));
    }

    @Test
    public void configurationsImportFromAServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/configs", exchange -> {
            byte[] body = "config('Served', 'http://127.0.0.1/served.pl', [goal(run), category(demo)]).\n".getBytes(StandardCharsets.UTF_8);
            // The body is fully built first, so its exact length is sent as the response length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A device grants INTERNET, a normal permission, when the app is installed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The import task takes a URL here instead of a picked file, and is created against
            // MainActivity, not the configurations screen.
            new ImportConfigTask(activity).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/configs");
            waitFor("1 configuration imported", () -> ShadowToast.showedToast("1 configuration imported"));
            assertEquals("run", ConfigTable.findByName("Served").getKey());
        } finally {
            // Stopping in finally frees the port even when the wait or an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void anAutostartConfigurationRunsAtStart() throws Exception {
        ProgramConfig loop = ConfigTable.findByName("Naive Reverse");
        loop.toggleAutostart();
        // toggleAutostart changes only the object. replaceEntry writes it back so the MainActivity
        // started next can find the flag in the table.
        ConfigTable.getInstance().replaceEntry(loop.getId(), loop);
        ProcessRegistry.getInstance().onResume();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The run is looked up by configuration type and name until the registry holds it.
        waitFor("the autostarted run", () -> ProcessRegistry.getInstance().findByName(ProgramConfig.class, "Naive Reverse") != null);
    }
}
