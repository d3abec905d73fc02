/*
 * Binds a TerminalView to a launch's terminal session and keeps its text size and colours in step
 * with preferences. While resumed it listens to the process engine: a tap opens the soft keyboard
 * only when the engine waits for input, and any posted engine event other than 0 hides it again,
 * with events 6 and 7 dropped before posting. attach must run first, since the process and engine
 * are reached through the stored launch. Closing follows the console view's path: a quiet close or
 * a confirmed dialog, then removal from the process registry.
 */
package org.rennoro.xp.process;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;

import app.debug.ui.ProcessRegistry;

import org.rennoro.xp.R;

import prolog.PrologEngine;

import runtime.ProcessContext;

import settings.AppSettings;

import terminal.TerminalColors;
import terminal.TerminalView;

import app.common.ThemeColors;

/**
 * Terminal view for launches whose solver is a TerminalEmulator. The only menu action it handles is
 * remove.
 */
public class VT100View extends TerminalView implements MenuFeature, PrologEngine.EngineListener {

    /**
     * Null until attach.
     */
    private LaunchSpec launch;

//--interface-----------------------------------------------------------------

    public VT100View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void attach(Context context, LaunchSpec launch) {
        this.launch = launch;
        // The solver must be a TerminalEmulator here, and getProcess also casts it to
        // TerminalEmulator.
        attachSession((TerminalEmulator) launch.getSolver());
        // Density is set before the text size is applied.
        setDensity(context.getResources().getDisplayMetrics());
        SharedPreferences pref = AppSettings.getPreferences();
        applyTextSize(pref);
        // Colours come from the theme's console attributes.
        applyColors(pref);
    }

    @Override
    public LaunchSpec getLaunch() {
        return launch;
    }

    @Override
    public int getMenuResource() {
        return R.menu.console_menu;
    }

    public ProcessContext getProcess() {
        // Throws ClassCastException when the solver is not a TerminalEmulator.
        return ((TerminalEmulator) getLaunch().getSolver()).getHost();
    }

    public String getTranscriptText() {
        // Leading and trailing whitespace is trimmed from the transcript.
        return getTermSession().getTranscriptText().trim();
    }

    @Override
    public void onPause() {
        // The listener is removed before the terminal pauses, so no engine events arrive while
        // paused.
        getEngine().removeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        // The keyboard is hidden on resume unless the engine waits for input. Tapping a waiting
        // session shows it again.
        if (!isWaitingForInput())
            hideKeyboard();
        getEngine().addListener(this);
        super.onResume();
    }

    @Override
    public void onPreferenceChanged(SharedPreferences pref, String key) {
        // Only font size and theme are handled; every other key is ignored.
        if (key.equals("pref_font_size"))
            applyTextSize(pref);
        else if (key.equals("pref_theme"))
            applyColors(pref);
    }

    @Override
    public void prepareMenu(Menu menu) {
        // Every item except remove is hidden.
        menu.findItem(R.id.action_consult).setVisible(false);
        menu.findItem(R.id.action_suspend).setVisible(false);
        menu.findItem(R.id.action_resume).setVisible(false);
        menu.findItem(R.id.action_share).setVisible(false);
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        if (itemId == R.id.action_remove) { confirmClose(); return true; }
        return false;
    }

    @Override
    public boolean onCommand(int requestCode, String path) {
        // No request codes are handled here.
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // The keyboard opens only while the engine waits for input; the tap's result still comes
        // from the terminal.
        if (isWaitingForInput())
            showKeyboard();
        return super.onSingleTapUp(event);
    }

    public void hideKeyboard() {
        // The window token is read on the calling thread; the hide request itself runs on a new
        // thread.
        IBinder token = getWindowToken();
        new Thread() {
            @Override
            public void run() {
                ((InputMethodManager) VT100View.this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(token, 0);
            }
        }.start();
    }

    public void showKeyboard() {
        // A visible hardware QWERTY keyboard suppresses the soft one; a null manager is skipped.
        if (!hasHardKeyboard()) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null)
                manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

//--PrologEngine.EngineListener-------------------------------------------------

    @Override
    public int handleStep(PrologEngine engine, int event) {
        // Posts to the UI thread as ConsoleEdit does; events 6 and 7 post nothing, and the answer
        // is always 0.
        if (event != 6 && event != 7)
            post(() -> onEngineEvent(event));
        return 0;
    }

    @Override
    public int handleRetry(PrologEngine engine, int event) {
        // Always answers 1.
        return 1;
    }

//--non-public methods--------------------------------------------------------

    private void close() {
        getProcess().close(() -> removeLaunch());
    }

    private void removeLaunch() {
        ProcessRegistry.getInstance().stopAndRemove(getLaunch());
    }

    private void onCloseConfirmed(DialogInterface dialog, int which) {
        close();
    }

    private static void onDiscard(DialogInterface dialog, int which) {
    }

    private void onEngineEvent(int event) {
        // Event 0 leaves the keyboard as it is; every other posted event hides it.
        if (event != 0)
            hideKeyboard();
    }

    private void confirmClose() {
        if (getProcess().canCloseQuietly())
            close();
        else
            new AlertDialog.Builder(getContext())
                    .setMessage(String.format(getContext().getString(R.string.close_this), getLaunch().getTitle()))
                    .setPositiveButton(R.string.close, (dialog, which) -> onCloseConfirmed(dialog, which))
                    .setNegativeButton(R.string.discard, (dialog, which) -> onDiscard(dialog, which))
                    .show();
    }

    private void applyColors(SharedPreferences pref) {
        int foreground = ThemeColors.resolveThemeColor(getContext(), R.attr.colorForegroundConsole);
        int background = ThemeColors.resolveThemeColor(getContext(), R.attr.colorBackgroundConsole);
        TerminalColors colors = new TerminalColors(new int[]{foreground, background});
        // The view and its session get the same scheme, built from foreground and background only.
        setColorScheme(colors);
        getTermSession().setColorScheme(colors);
    }

    private void applyTextSize(SharedPreferences pref) {
        setTextSize(pref.getInt("pref_font_size", getResources().getInteger(R.integer.font_size_default)));
    }

//--helper methods------------------------------------------------------------

    private boolean hasHardKeyboard() {
        Configuration configuration = getContext().getResources().getConfiguration();
        // Requires both a QWERTY keyboard and one that is not hidden.
        return configuration.keyboard == Configuration.KEYBOARD_QWERTY
                && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    /**
     * Status 0 with result 4 (pending), the pair that ConsoleEdit.onResume excludes on first
     * show.
     */
    private boolean isWaitingForInput() {
        PrologEngine engine = getEngine();
        int status = engine.getStatus();
        int result = engine.getResult();
        return status == 0 && result == 4;
    }

    /**
     * Resolved on every call, so the engine follows the current process.
     */
    private PrologEngine getEngine() {
        return getProcess().getEngine();
    }
}
