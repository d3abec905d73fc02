/*
 * Runs whole program launches on a Robolectric main activity. A Prolog source is written to a
 * temporary file and launched through the process registry with a chosen terminal kind, and then
 * the test plays the user. With the VT100 terminal the program's page is a VT100View that reads
 * typed text from an input connection. With no terminal, each output line is an action term that
 * the app turns into a dialog or a toast, and the program reads the replies back. After each test
 * every launch is closed, because the registry keeps them across tests.
 */
package org.rennoro.xp.process;

import static org.rennoro.xp.Waiting.idle;
import static org.rennoro.xp.Waiting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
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
import org.robolectric.shadows.ShadowToast;

import app.common.ThemeColors;
import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;

/**
 * Issue 8: VT100 terminal runs, and programs that talk through JSON dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TerminalRunTest {
    /**
     * Set by launch, which builds a fresh activity for each test.
     */
    private MainActivity activity;



    @After
    public void removeLaunches() throws InterruptedException {
        // Launches stay in the singleton registry after a test, so one that was left open would
        // change the next test's pages and registry lookups.
        ConsoleRunTest.closeAllLaunches();
    }

    private MenuFeature currentPage() {
        // The view manager's current model view is the page on screen, and the tests poll it until
        // the launched program's page shows up.
        ViewManager pages = activity.findViewById(R.id.view_manager);
        return pages.getCurrentModelView();
    }

    /**
     * The activity is built and the looper idled first. Then the program is written as UTF-8 to a
     * new temporary file and launched through the registry, with a config that names the file and
     * the terminal kind.
     */
    private ProgramConfig launch(String name, String terminal, String program) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        File file = File.createTempFile("program", ".pl");
        Files.write(file.toPath(), program.getBytes(StandardCharsets.UTF_8));
        ProgramConfig config = new ProgramConfig(name, file.getPath());
        config.setTerminal(terminal);
        ProcessRegistry.getInstance().launchDefault(activity, config, false);
        return config;
    }

    private static AlertDialog dialogTitled(String title) throws InterruptedException {
        // The wait passes only when the latest dialog is showing and has the wanted title, because
        // one program's dialogs follow each other and the earlier one may still be the latest.
        waitFor("the dialog " + title, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(ConsoleRunTest.titleOf((AlertDialog) ShadowDialog.getLatestDialog())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aVt100ProgramShowsItsTextAndReadsTheTypedLine() throws Exception {
        // The program writes a prompt and flushes it so it reaches the page without a newline. It
        // then reads a term and answers it. The final read keeps it running until the test removes
        // the page.
        launch("Greeter", "VT100", "main :- write('Name? '), flush_output, read(Name), write('Hello, '), write(Name), nl, read(_).\n");
        waitFor("the prompt", () -> currentPage() instanceof VT100View
                && ((VT100View) currentPage()).getTranscriptText().endsWith("Name?"));
        VT100View view = (VT100View) currentPage();
        // the prompt, written before the page attached, is drawn in the console's colour
        Set<Integer> colours = new HashSet<>();
        // A Canvas subclass that only records the paint colour of each drawText call collects
        // every colour the text is drawn in, without looking at pixels.
        view.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        assertEquals(Collections.singleton(ThemeColors.resolveThemeColor(activity, R.attr.colorForegroundConsole)), colours);
        // The input connection stands in for the soft keyboard. Four letters are typed, one
        // character before the cursor is deleted, and a full stop is typed, so the echo shows the
        // term after the prompt. The newline then hands the line to read/1.
        InputConnection keyboard = view.onCreateInputConnection(new EditorInfo());
        keyboard.commitText("bobx", 1);
        keyboard.deleteSurroundingText(1, 0);
        keyboard.commitText(".", 1);
        waitFor("the echo", () -> view.getTranscriptText().endsWith("Name? bob."));
        keyboard.commitText("\n", 1);
        waitFor("the answer", () -> view.getTranscriptText().contains("Hello, bob"));

        // The solver is taken before the removal so the test can check afterwards that removing
        // the page detached the terminal's host.
        TerminalEmulator session = (TerminalEmulator) view.getLaunch().getSolver();
        view.onMenuItemSelected(R.id.action_remove);
        waitFor("the removal", () -> ProcessRegistry.getInstance().findByName(ProgramConfig.class, "Greeter") == null);
        assertTrue(session.getHost().isDetached());
    }

    @Test
    public void aProgramWithoutTerminalTalksThroughDialogs() throws Exception {
        // Each ask/2 writes one alert action term as a line and then reads the reply term. The
        // type picks a message, single-choice, multi-choice or input dialog. The last line is a
        // toast action carrying all four replies, quoted as one atom.
        launch("Dialogs", "",
                "main :-\n"
                + "  ask('{[action=alert,type=message,data=\\'Hello\\',options={[title=\\'Greeting\\',positive=\\'OK\\']}]}', R1),\n"
                + "  ask('{[action=alert,type=single_choice,data=[red,green,blue],options={[title=\\'Colour\\',positive=\\'OK\\',value=1]}]}', R2),\n"
                + "  ask('{[action=alert,type=multi_choice,data=[a,b,c],options={[title=\\'Letters\\',positive=\\'OK\\',value=[0,2,5]]}]}', R3),\n"
                + "  ask('{[action=alert,type=input,data=[name],options={[title=\\'Name\\',positive=\\'OK\\',negative=\\'No\\']}]}', R4),\n"
                + "  term_to_atom(replies(R1, R2, R3, R4), Text),\n"
                + "  write('{[action=toast,data='), writeq(Text), write(']}'), nl.\n"
                + "ask(Action, Reply) :- write(Action), nl, read(Reply).\n");
        // Dialogs are answered in the order the program asks. Each positive click sends the reply
        // that unblocks the next ask.
        dialogTitled("Greeting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogTitled("Colour").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogTitled("Letters").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog input = dialogTitled("Name");
        // The input dialog puts its fields in a group inside the custom area, and the first field
        // belongs to the single data entry.
        ViewGroup fields = (ViewGroup) ((ViewGroup) input.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        EditText field = (EditText) fields.getChildAt(0);
        field.setText("alice");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // Worked case: the multi-choice preset [0,2,5] on three items comes back as [0,2], so an
        // index past the list is dropped. The single choice keeps its preset 1, and the input
        // reply lists the typed text.
        assertEquals("replies({[click=positive]},{[click=positive,value=1]},{[click=positive,value=[0,2]]},{[click=positive,value=[alice]]})",
                ShadowToast.getTextOfLatestToast());
        // After the toast, main ends and the launch leaves the registry with no remove action from
        // the test.
        waitFor("the process to be removed", () -> ProcessRegistry.getInstance().findByName(ProgramConfig.class, "Dialogs") == null);
    }
}
