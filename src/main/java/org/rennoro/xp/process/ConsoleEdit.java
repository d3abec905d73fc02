/*
 * An editable console field over a session object (ConsoleView2) taken from the LaunchSpec, which
 * keeps a marker between the output already flushed and the user's unflushed input. The
 * InputFilter redirects edits made before the marker to the end of the text. The TextWatcher
 * resumes the session once the unflushed text ends in a newline, first saving a single callable
 * query to history when a Repl engine is reading a term. Engine events are posted to the UI
 * thread, where they show bindings or a brief message and rebuild the history cursor that the
 * floating button steps through. attachLaunch must run before almost anything else, and
 * setFloatingActionButton must run before onResume or engine events, which set the button's
 * visibility.
 */
package org.rennoro.xp.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import app.config.ProgramConfig;

import history.HistoryEntry;
import history.HistoryStore;

import org.rennoro.ui.LaunchSpec;

import org.rennoro.xp.R;

import prolog.PrologEngine;
import prolog.PrologSystem;
import prolog.PrologTerm;

import app.prolog.ModuleGoal;
import app.prolog.StreamFactory;

import runtime.ProcessContext;

import settings.AppSettings;

import app.common.ActivityUtils;
import app.common.ClipboardUtils;

/**
 * The view installs itself as its own only input filter and as a text watcher in attachLaunch, so
 * filter and afterTextChanged see every later edit.
 */
public class ConsoleEdit extends AppCompatEditText
    implements PrologEngine.EngineListener, TextWatcher, InputFilter {

    /**
     * Null until attachLaunch; session, process, engine and config are all reached through it.
     */
    private LaunchSpec launch;
    private GestureDetectorCompat gestureDetector;
    private FloatingActionButton floatingButton;
    /**
     * False until the first onResume, which shows messages only for engine status 0 with a result
     * other than 4; every later resume shows them unconditionally.
     */
    private boolean started;
    /**
     * Raised while showHistory rewrites the input, so afterTextChanged does not schedule
     * updateTask, which would requery history and replace the cursor being stepped through.
     */
    private boolean ignoreTextChange;
    /**
     * Direction of floating-button taps; a long press flips it and each history requery resets it
     * to forward.
     */
    private boolean historyReversed;

//--interface-----------------------------------------------------------------

    public ConsoleEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before any launch is attached, so setUpEditor reads preferences and resources only,
        // never the session.
        setUpEditor(context);
    }

    /**
     * Returns false for any id other than suspend and resume, so the caller can offer the item to
     * other handlers.
     */
    public boolean onMenuItem(int itemId) {
        if (itemId == R.id.action_suspend) { suspendEngine(); return true; }
        if (itemId == R.id.action_resume) { resumeEngine(); return true; }
        return false;
    }

    /**
     * Removing the listener stops engine events from posting work to this view while paused;
     * editing stays disabled until onResume enables it again.
     */
    public void onPause() {
        dismissToasts();
        getEngine().removeListener(this);
        clearFocus();
        setCursorVisible(false);
        setEnabled(false);
    }

    public void onPreferenceChanged(SharedPreferences pref, String key) {
        getSession().onPreferenceChanged(pref, key);
        // A missing font-size preference falls back to the default resource value, the same rule
        // setUpEditor uses.
        if (key.equals("pref_font_size"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, pref.getInt("pref_font_size", getResources().getInteger(R.integer.font_size_default)));
        
    }

    public void prepareMenu(Menu menu) {
        // For a detached process the && short-circuits, so the engine is never asked and both
        // items are hidden.
        menu.findItem(R.id.action_suspend).setVisible(!getProcess().isDetached() && getEngine().canSuspend());
        menu.findItem(R.id.action_resume).setVisible(!getProcess().isDetached() && getEngine().canResume());
    }

    public void onResume() {
        // The keyboard stays up only while the engine is pending.
        if (!isEnginePending())
            ActivityUtils.hideKeyboard(getContext(), this);
        if (started)
            showBindingsOrBrief();
        else {
            // First resume only: messages appear for status 0 unless the result is 4.
            if (getEngine().getStatus() == 0
                        && getEngine().getResult() != 4) {
                showBindingsOrBrief();
            }
            started = true;
            // On first resume with a Repl reading a term, the history cursor is built at once for
            // the current input instead of waiting for the next edit.
            if (isReplActive())
                updateTask.run();
        }
        updateFabVisibility();
        // Paired with removeListener in onPause, so the view listens only while resumed.
        getEngine().addListener(this);
        requestFocus();
        // The caret is shown only while the session has an input marker.
        setCursorVisible(getSession().hasMarker());
        setEnabled(true);
    }

    /**
     * Bindings win and go to a snackbar; the brief goes to a toast only when there are no
     * bindings; with both null nothing is shown, though old messages are still dismissed.
     */
    public void showBindingsOrBrief() {
        dismissToasts();
        var text = getBindings();
        if (text != null) {
            MessageHelper.showSnackbar(this, text);
            return;
        }
        text = getBrief();
        if (text != null) {
            MessageHelper.showToast(getContext(), text);
        }
    }

    public LaunchSpec getLaunch() {
        return launch;
    }

//--PrologEngine.EngineListener-------------------------------------------------

    @Override
    public int handleStep(PrologEngine engine, int event) {
        // The engine may call from any thread, so the work is posted to the UI thread; events 6
        // and 7 post nothing, and the method always answers 0.
        if (event != 6 && event != 7)
            post(() -> onEngineEvent(event, engine));
        return 0;
    }

    /**
     * Always answers 1, whatever the event.
     */
    @Override
    public int handleRetry(PrologEngine engine, int event) {
        return 1;
    }

//--EditText------------------------------------------------------------------

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // SimpleOnGestureListener's onSingleTapUp returns false, so a tap normally still reaches
        // the EditText after TapListener has run.
        if (gestureDetector.onTouchEvent(event))
            return true;
        else
            return super.onTouchEvent(event);
    }

    @Override
    public boolean onTextContextMenuItem(int itemId) {
        // Pastes are made plain: from API 23 the plain-text paste action is used, and before that
        // the clipboard's styles are stripped before the normal paste.
        if (itemId == android.R.id.paste) {
            if (Build.VERSION.SDK_INT >= 23)
                itemId = android.R.id.pasteAsPlainText;
            else
                ClipboardUtils.stripClipboardStyles(getContext());
        }
        return super.onTextContextMenuItem(itemId);
    }

//--TextWatcher---------------------------------------------------------------

    @Override
    public void afterTextChanged(Editable text) {
        // Edits count only while the session has a marker, that is, while it accepts input.
        if (getSession().hasMarker()) {
            var input = getSession().getUnflushedText();
            if (endsWithNewline(input)) {  // User pressed Enter
                if (isReplActive()) {
                    // Only the trailing newline is cut before trimming; for "foo(X).\n" the query
                    // is "foo(X).".
                    String query = input.substring(0, input.length() - 1).trim(); // remove newline
                    PrologTerm[] terms = parseTerms(getDatabase(), query);
                    // History keeps only input that parses to exactly one term forming a valid
                    // callable goal; several terms, a parse failure (an empty array) or a
                    // non-callable term are not saved.
                    if (terms.length == 1) {
                        ModuleGoal goal = new ModuleGoal(getDatabase(), terms[0]);
                        if (goal.isValid() && goal.isCallable())
                            HistoryStore.saveHistory(new HistoryEntry(getConfig().getName(), query));
                    }
                }
                // The session resumes on every Enter, whether or not the query was saved.
                getSession().resumeSession();
            } else if (isReplActive() && !ignoreTextChange) {
                // Each edit cancels the pending update and reschedules it 350 ms later, so fast
                // typing runs one history query after the last keystroke.
                removeCallbacks(updateTask);
                postDelayed(updateTask, 350);    // Throttle so we update at most 3 times a second
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

//--InputFilter---------------------------------------------------------------

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (getSession().hasMarker()) {
            // An edit that starts in flushed output is moved: the new text is appended at the end,
            // and returning the old range unchanged cancels the in-place edit. With the marker at
            // 10, typing "a" at 3 leaves 3..3 as it was and adds "a" at the end. The append passes
            // this filter again with dstart at the end, past the marker, so it is accepted.
            if (dstart < getSession().getMarkerPosition()) {  // Append source to end of dest
                if (end - start > 0) {
                    setSelection(length());
                    append(source.subSequence(start, end));
                }
                return dest.subSequence(dstart, dend);
            } else if (end - start == 1 && source.charAt(start) == '\n' && dstart < length()) {  // User pressed Enter
                setSelection(length());
                append(source.subSequence(start, end));
                return dest.subSequence(dstart, dend);
            } else {
                return null;    // Let all other inserts happen freely
            }
        } else if (!getSession().isAppending()) {
            // With no marker and the session not appending, every edit is refused; while
            // appending, the session's own writes pass.
            return dest.subSequence(dstart, dend);  // Prevent user editing
        } else {
            return null;    // Let everything else happen freely
        }
    }

//--non-public methods--------------------------------------------------------

    private final Runnable updateTask = () -> updateHistoryCursor();

    /**
     * A tap shows messages only while the engine is not pending, so a waiting prompt is not
     * covered.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            if (!isEnginePending())
                showBindingsOrBrief();
            return super.onSingleTapUp(ev);
        }
    }

    private void dismissToasts() {
        MessageHelper.dismissAll();
    }

    /**
     * Takes effect from the next tap, until updateHistoryCursor resets the order.
     */
    private boolean toggleHistoryOrder(View view) {
        historyReversed = !historyReversed;
        return false;   // Fall through to OnClickListener
    }

    /**
     * Steps the cursor cyclically. With 3 entries and a fresh cursor before the first row, forward
     * taps give 0, 1, 2, 0 and reversed taps give 2, 1, 0, 2.
     */
    private void showHistory(View view) {
        var cursor = getSession().getCursor();
        if (cursor != null && cursor.getCount() > 0) {
            if (historyReversed) {
                if (cursor.isFirst() || cursor.isBeforeFirst())
                    cursor.moveToLast();
                else
                    cursor.moveToPrevious();
            } else {
                if (cursor.isLast())
                    cursor.moveToFirst();
                else
                    cursor.moveToNext();
            }
            // The flag covers replaceMarker and the caret move, so the resulting text change
            // leaves the history cursor in place.
            ignoreTextChange = true;
            getSession().replaceMarker(new HistoryEntry(cursor).getText());
            setSelection(length());
            ignoreTextChange = false;
        }
    }

    private void onEngineEvent(int event, PrologEngine engine) {
        // Only event 0 while focused touches messages: result 4 clears them and any other result
        // shows them.
        if (isFocused() && event == 0) {
            if (engine.getResult() == 4)
                dismissToasts();
            else
                showBindingsOrBrief();
        }
        if (isReplActive())
            updateTask.run();
        // Runs for every posted event, since a change in the engine's reading state can change
        // hasHistory.
        updateFabVisibility();
    }

    private void resumeEngine() {
        getEngine().resume();
    }

    private void suspendEngine() {
        getEngine().suspend(0);
    }

    // Returns no terms at all if any term fails to parse
    private static PrologTerm[] parseTerms(PrologSystem system, String text) {
        // Terms are read until an end-of-file term. An invalid term clears the list, so any parse
        // failure yields an empty array; "a. b." gives two terms and blank text gives none.
        List<PrologTerm> terms = new ArrayList<PrologTerm>();
        var stream = StreamFactory.createStringStream(system, text);
        PrologTerm term;
        while (true) {
            term = stream.readTerm(0);
            if (!term.isValid()) {
                terms.clear();
                break;
            }
            if (term.isEndOfFile())
                break;
            terms.add(term);
        }
        stream.close(0);
        return terms.toArray(new PrologTerm[0]);
    }

    private void setUpEditor(Context context) {
        // When setText receives a SpannableStringBuilder, the editor works on that same object
        // instead of a copy.
        setEditableFactory(new EditableFactory());
        setTypeface(Typeface.MONOSPACE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getPreferences().getInt("pref_font_size", getResources().getInteger(R.integer.font_size_default)));
        // The visible-password variation with no suggestions keeps the keyboard from predicting or
        // correcting code; the multi-line flags let Enter insert the newline that afterTextChanged
        // looks for.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
        gestureDetector = new GestureDetectorCompat(getContext(), new TapListener());
        requestFocus();
    }

    private void updateFabVisibility() {
        // INVISIBLE rather than GONE, so the button keeps its place in the layout.
        floatingButton.setVisibility(hasHistory() ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateHistoryCursor() {
        // History is queried per program name with the trimmed unflushed input, and the new cursor
        // replaces the session's previous one.
        var input = getSession().getUnflushedText().trim();
        var cursor = HistoryStore.queryHistory(getConfig().getName(), input);
        getSession().setCursor(cursor);
        historyReversed = false;
        updateFabVisibility();
    }

//--helper methods------------------------------------------------------------

    private boolean isEnginePending() {
        // A detached process never counts as pending, and its engine is not consulted.
        return !getProcess().isDetached() && getEngine().isPending();
    }

    private boolean isReadingTerm() {
        // True only when the engine is pending on a read_term/2 or read_term/3 goal; a null ball
        // counts as not reading.
        if (!isEnginePending())
            return false;
        var ball = getEngine().getBall();
        if (ball == null)
            return false;
        return ball.isFunctor("read_term", 2) || ball.isFunctor("read_term", 3);
    }

    private boolean isReplConfig() {
        return getConfig().getCategory().equals("Repl");
    }

    private boolean isReplActive() {
        return isReplConfig() && isReadingTerm();
    }

    private boolean hasHistory() {
        var cursor = getSession().getCursor();
        return isReplActive() && cursor != null && cursor.getCount() > 0;
    }

    private static boolean endsWithNewline(CharSequence input) {
        int n = input.length();
        // Empty input never counts as ending in a newline.
        return n > 0 && input.charAt(n-1) == '\n';
    }

    private ProgramConfig getConfig() {
        return (ProgramConfig) getLaunch().getDescriptor();
    }

    private ProcessContext getProcess() {
        return getSession().getHost();
    }

    private PrologSystem getDatabase() {
        return getProcess().getDatabase();
    }

    private PrologEngine getEngine() {
        return getProcess().getEngine();
    }

    private String getBindings() {
        return getProcess().getBindings();
    }

    private String getBrief() {
        return getProcess().getBrief();
    }

    /**
     * Both casts throw ClassCastException for a launch whose solver or descriptor has another
     * type.
     */
    private ConsoleView2 getSession() {
        return (ConsoleView2) getLaunch().getSolver();
    }

//--protected methods---------------------------------------------------------

    protected void setFloatingActionButton(FloatingActionButton fab) {
        floatingButton = fab;
        fab.setOnLongClickListener(this::toggleHistoryOrder);
        fab.setOnClickListener(this::showHistory);
    }

//--normal initialization------------------------------------------------------

    public void attachLaunch(Context context, LaunchSpec launch) {
        this.launch = launch;
        var session = getSession();
        // Copying the session's text and installing listeners happen under the session's lock, so
        // writers that take the same lock cannot slip text in between.
        synchronized (session.getLock()) {
            session.applyTheme(context);
            var text = session.getCleanText();
            setText(text);
            // If moving the caret to the end fails, the caret stays where setText left it.
            try { setSelection(text.length()); } catch (IndexOutOfBoundsException ex) { }
            setCursorVisible(session.hasMarker());
            // From here the session switches caret visibility itself.
            session.setListener(this::setCursorVisible);
            // Watcher and filter are installed after setText, so loading the existing text neither
            // resumes the session nor passes through filter.
            addTextChangedListener(this);
            setFilters(new InputFilter[]{ this });
        }
    }

//--nested classes------------------------------------------------------------

    private static class EditableFactory extends Editable.Factory {
        @Override
        public Editable newEditable(CharSequence source) {
            if (source instanceof SpannableStringBuilder)
                return (SpannableStringBuilder) source;
            else
                return new SpannableStringBuilder(source);
        }
    }
}
