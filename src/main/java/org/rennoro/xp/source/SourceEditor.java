/*
 * A text buffer for one source file that tracks its own edits through TextWatcher callbacks.
 * beforeTextChanged and onTextChanged capture the removed text, the start and the inserted text.
 * afterTextChanged then records them in EditHistory, queues them for the presenters after 350 ms
 * without edits, and reschedules syntax highlighting. It may also auto-indent after a typed
 * newline. Batches opened by beginEdit and closed by endBatch skip the per-change presenter queue
 * and auto-indent, and instead send one insert notice covering the changed range. Replacements run
 * under a lock object that other classes take through getLock.
 */
package org.rennoro.xp.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Menu;

import java.io.File;
import java.util.ArrayList;

import org.rennoro.xp.R;

import span.AnnotationModel;
import span.AnnotationModelImpl;
import span.AnnotationSpan;
import span.ProblemSpan;

import selection.SelectionEvent;
import selection.SelectionInfo;

import analytics.AnalyticsModule;

import settings.AppSettings;

import app.build.SourceFiles;
import app.common.TimedTask;
import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.highlight.MarkerSpan;
import app.highlight.SyntaxHighlighter;
import app.prolog.CharSequenceProvider;
import app.problems.Problem;
import app.resource.ResourceUtils;

import ui.host.ScriptPresenter;
import ui.host.ViewHost;

/**
 * Manages the presentation and manipulation of Prolog source text.
 */
public class SourceEditor extends SpannableStringBuilder
    implements TextWatcher, CharSequenceProvider.LockHolder, ViewHost {

    private Context context;
    private SyntaxHighlighter syntaxHighlighter;
    private final Handler handler = new Handler();
    /**
     * The lowest offset changed since the last highlight run. MAX_VALUE means nothing is pending.
     */
    private int pendingStart = Integer.MAX_VALUE;

    private final Runnable highlightRunnable = new Runnable() {
        @Override
        public void run() {
            syntaxHighlighter.highlight(pendingStart);
            // Reset after each run so that the next run starts from the earliest later change.
            pendingStart = Integer.MAX_VALUE;
        }
    };

    private final Object lock = new Object();
    private final EditHistory history = new EditHistory();
    private final ArrayList<ScriptPresenter> presenters = new ArrayList<ScriptPresenter>();
    private final ChangeBuffer changeBuffer = new ChangeBuffer();
    private final Runnable reconcileRunnable;

    private String filePath;
    private boolean syntaxColoring;
    private boolean fileTypeSupported;
    /**
     * Set once a full highlight takes longer than 250 ms. After that, edits no longer schedule
     * highlighting, and updateHighlighting clears markers instead of highlighting.
     */
    private boolean timedOut;
    private boolean modified;
    private boolean semanticHighlighting;

    private int maxChanged;
    /**
     * Both values are reset by beginEdit and widened by replaceRange. minChanged staying at
     * MAX_VALUE tells endBatch that nothing changed.
     */
    private int minChanged;
    private int changeStart;
    private CharSequence beforeText;
    private CharSequence newText;
    private boolean batching;

    private AnnotationModelImpl annotationModel;

    interface ResultCallback {
        void onResult(int error);
    }

    @SuppressLint("StaticFieldLeak")
    private class HighlightTask extends TimedTask<String> {
        private final ResultCallback callback;

        public HighlightTask(Context context, ResultCallback callback) {
            super(context);
            this.callback = callback;
        }

        @Override protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override protected Integer doInBackground(String... params) {
            highlightAll();
            // The time check comes after the full highlight. A slow run clears every marker span,
            // returns 1 and disables highlighting on edits.
            if (getElapsedMillis() > 250) {
                timedOut = true;
                clearMarkerSpans();
                return 1;
            }
            return 0;
        }

        @Override protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            callback.onResult(result);
        }
    }

    public SourceEditor(CharSequence source) {
        super(source);
        reconcileRunnable = () -> flushChanges();
    }

    @Override public <T> T getAdapter(Class<T> type) {
        if (type.equals(String.class)) return (T) getFilePath();

        if (type.equals(File[].class)) {
            // Exactly one enabled configuration yields its build-order file list. None, or more
            // than one, yields just this file.
            ProgramConfig[] configs = ConfigTable.findEnabled(filePath);
            if (configs.length == 1)
                return (T) SourceFiles.listBuildOrder(configs[0].getSummary()).toArray(new File[0]);
            return (T) new File[] { new File(filePath) };
        }

        if (type.equals(SelectionEvent.class)) {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            // Selection events and ranges carry the start and a length, not the end.
            return (T) new SelectionInfo(getFilePath(), start, end - start);
        }

        if (type.equals(TextRange.class)) {
            int start = getSelectionStart();
            int end = getSelectionEnd();
            return (T) new SimpleTextRange(start, end - start);
        }

        return null;
    }

    @Override public Spannable getSpannable() { return this; }

    @Override public void onTextChanged (CharSequence s, int start, int before, int count) {
        // The minimum over every change since the last run is kept, so a debounced highlight
        // covers the earliest edit.
        if (start < pendingStart)
            pendingStart = start;

        changeStart = start;
        // Pairs with beforeText from beforeTextChanged. afterTextChanged combines the two into one
        // snippet.
        newText = s.subSequence(start, start + count);
    }

    @Override public void beforeTextChanged (CharSequence s, int start, int count, int after) {
        beforeText = s.subSequence(start, start + count);
    }

    @Override public void afterTextChanged(Editable s) {
        modified = true;
        if (fileTypeSupported && syntaxColoring && !timedOut) {
            handler.removeCallbacks(highlightRunnable);
            // Each edit cancels the pending run, so highlighting happens 350 ms after the last
            // edit in a burst.
            handler.postDelayed(highlightRunnable, 350);
        }

        TextSnippet snippet = new TextSnippet(changeStart, beforeText, newText);
        recordAndSchedule(snippet);
        // History is recorded in batches too. The history mode set by beginEdit decides whether
        // and how the edit is stored.
        history.record(snippet);

        // Only a single typed newline triggers auto-indent. Pasted text containing newlines does
        // not, nor do undo, redo and tool replacements, which run as batches.
        if (!batching && (newText.length() == 1) && (newText.charAt(0) == '\n')) {
            // Walks back to the start of the line that holds the newline. lineEnd then drops
            // trailing spaces. For example, for "foo :-  " with a newline at 8, the line is "foo
            // :-".
            int pos = changeStart;
            while ((pos != 0) && (charAt(pos - 1) != '\n')) pos--;
            int lineStart = pos;
            int lineEnd = changeStart;
            while ((lineEnd != 0) && (charAt(lineEnd - 1) == ' ')) lineEnd--;

            String line = subSequence(lineStart, lineEnd).toString();
            String indent = Indentation.computeIndent(line);
            if (indent != null) {
                // The indent replaces any spaces already after the newline. For example, a newline
                // at 6 followed by "  bar" replaces [7,9) rather than adding to them.
                int start = changeStart + 1;
                int end = start;
                while ((end < length()) && (charAt(end) == ' ')) end++;
                replace(start, end, indent);
            }
        }

        // Cleared so that a later callback cannot reuse the text of this change.
        newText = null;
        beforeText = null;
        AnalyticsModule.getInstance().record(getFilePath());
    }

    @Override public Object getLock() {
        return lock;
    }

    @Override public Handler getHandler() {
        return handler;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        // The full replace overload is the one that takes the lock, so text changes and readers
        // holding the same lock on other threads do not overlap.
        synchronized (getLock()) {
            return super.replace(start, end, tb, tbstart, tbend);
        }
    }

    /**
     * Replaces a range of text and widens the tracked changed region.
     *
     * @param start start offset of the replaced range.
     * @param end end offset of the replaced range.
     * @param replacement inserted or replacement text.
     */
    public void replaceRange(int start, int end, CharSequence replacement) {
        replace(start, end, replacement);
        minChanged = Math.min(minChanged, start);
        // The changed range covers both the old end and the new end. For example, replacing [5,8)
        // with "ab" gives max(8, 7) = 8, and with "abcdef" it gives 11.
        maxChanged = Math.max(maxChanged, Math.max(end, start + replacement.length()));
    }

    /**
     * Flushes buffered text changes to registered listeners.
     */
    private void flushChanges() {
        // Drains the buffer completely, giving each change to every presenter in the order queued.
        while (true) {
            TextChange change = changeBuffer.poll();
            if (change == null) break;

            int count = presenters.size();
            for (int i = 0; i < count; i++) {
                ScriptPresenter presenter = presenters.get(i);
                presenter.schedule(change);
            }
        }
    }

    public void notifyInserted(int start, int count) {
        // A single insert notice over a range, with no text, is used after batches and rebuilds to
        // cover the whole region at once.
        TextChange change = new TextChange(start, count, "__insert", null);
        int num = presenters.size();
        for (int i = 0; i < num; i++) {
            presenters.get(i).schedule(change);
        }
    }

    public void recordAndSchedule(TextSnippet snippet) {
        // During a batch nothing is queued per change. endBatch sends one notice instead.
        if (batching) return;

        recordChange(snippet);
        // The reconcile run is debounced: presenters get the queued changes 350 ms after the last
        // edit.
        handler.removeCallbacks(reconcileRunnable);
        handler.postDelayed(reconcileRunnable, 350);
    }

    public void endBatch() {
        batching = false;
        // No notice is sent if no replaceRange ran in the batch. begin(0) then ends any group and
        // removes it if it is empty.
        if (minChanged != Integer.MAX_VALUE)
            notifyInserted(minChanged, maxChanged - minChanged);
        history.begin(0);
    }

    public AnnotationModel getAnnotationModel() {
        if (annotationModel == null)
            annotationModel = new AnnotationModelImpl(this);
        return annotationModel;
    }

    public String getFilePath() { return filePath; }

    public int getSelectionEnd() { return Selection.getSelectionEnd(this); }

    public int getSelectionStart() { return Selection.getSelectionStart(this); }

    public void rebuildPresenters() {
        presenters.clear();
        String extension = ResourceUtils.getDisplayExtension(filePath);
        for (ProgramConfig config : ConfigTable.getInstance().findCached("reconcile", extension)) {
            ScriptPresenter presenter = new ScriptPresenter(context, this, config, semanticHighlighting);
            presenters.add(presenter);
        }
        // After rebuilding, the presenters are told the whole text was inserted so they start from
        // the full buffer.
        notifyInserted(0, length());
    }

    public boolean isModified() { return modified; }

    private boolean canRedo() { return history.canRedo(); }

    private boolean canUndo() { return history.canUndo(); }

    public boolean handleMenuItem(int itemId) {
        if (itemId == R.id.action_undo) {
            undoAction();
            return true;
        }
        if (itemId == R.id.action_redo) {
            redoAction();
            return true;
        }
        return false;
    }

    private void redoAction() { redo(); }

    private void undoAction() { undo(); }

    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("pref_syntax_coloring")) {
            syntaxColoring = prefs.getBoolean("pref_syntax_coloring", true);
            updateHighlighting();
        }

        if (key.equals("pref_semantic_highlighting")) {
            semanticHighlighting = prefs.getBoolean("pref_semantic_highlighting", true);
        }

        if (key.equals("pref_file_types")) {
            fileTypeSupported = AppSettings.isFileTypeSupported(ResourceUtils.getDisplayExtension(filePath));
            updateHighlighting();
        }
    }

    public void updateMenu(Menu menu) {
        menu.findItem(R.id.action_undo).setVisible(canUndo());
        menu.findItem(R.id.action_redo).setVisible(canRedo());
    }

    @SuppressLint("StaticFieldLeak")
    public void save(Context context, String filePath) {
        // The text is snapshotted when save is called. History and the modified flag are cleared
        // only on error code 0, so undo cannot go back past a successful save.
        // Save As hands in a new path, which the editor then follows.
        this.filePath = filePath;
        // The text is copied with toString() now, so edits made during the save are not written.
        new SaveTask(context, filePath, toString()) {
            @Override protected void onPostExecute(Integer errorCode) {
                super.onPostExecute(errorCode);
                if (errorCode == 0) {
                    history.clear();
                    setModified(false);
                }
            }
        }.execute();
    }

    private void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Queues a text change in the change buffer.
     *
     * @param snippet the snippet describing the applied edit.
     */
    private void recordChange(TextSnippet snippet) {
        synchronized (changeBuffer) {
            // A pure insert becomes one insert change, an edit with nothing inserted becomes one
            // remove, and a replacement becomes a remove followed by an insert at the same start.
            if ((snippet.getRemovedLength() == 0) && (snippet.getInsertedString() != null)) {
                changeBuffer.add(new TextChange(snippet.getStart(), snippet.getInsertedString().length(),
                    "__insert", snippet.getInsertedString()));
            } else if ((snippet.getInsertedString() == null) || (snippet.getInsertedString().length() == 0)) {
                changeBuffer.add(new TextChange(snippet.getStart(), snippet.getRemovedLength(), "__remove", null));
            } else {
                changeBuffer.add(new TextChange(snippet.getStart(), snippet.getRemovedLength(), "__remove", null));
                changeBuffer.add(new TextChange(snippet.getStart(), snippet.getInsertedString().length(),
                    "__insert", snippet.getInsertedString()));
            }
        }
    }

    public void load(Context context, final String filePath, final ResultCallback callback) {
        this.context = context;
        this.filePath = filePath;

        syntaxHighlighter = new SyntaxHighlighter(context, this);

        syntaxColoring = AppSettings.getBoolean("pref_syntax_coloring", true);
        semanticHighlighting = AppSettings.getBoolean("pref_semantic_highlighting", true);

        fileTypeSupported = AppSettings.isFileTypeSupported(ResourceUtils.getDisplayExtension(filePath));

        // A full highlight runs at load only when the text has no marker spans yet. Otherwise the
        // callback gets 0 at once without highlighting.
        if (fileTypeSupported && syntaxColoring && (length() > 0)) {
            MarkerSpan[] markers = getSpans(0, length(), MarkerSpan.class);
            if (markers.length == 0) {
                new HighlightTask(context, callback).execute();
                return;
            }
        }
        callback.onResult(0);
    }

    private void redo() { applyEdits(history.redoEdits()); }

    private void undo() { applyEdits(history.undoEdits()); }

    private void applyEdits(TextReplacement[] replacements) {
        synchronized (getLock()) {
            // Mode 2 keeps undo and redo's own replacements out of the history they are walking.
            beginEdit(2);

            for (TextReplacement replacement: replacements) {
                replaceRange(replacement.start, replacement.end, replacement.text);
                // The caret is moved to the end of each replacement's text, so it ends after the
                // last one.
                Selection.setSelection(this, replacement.start + replacement.text.length());
            }

            endBatch();
        }

        // Modified exactly when an undo step remains. Because a successful save clears the
        // history, undoing every later edit marks the text unmodified again.
        setModified(history.canUndo());
    }

    public void beginEdit(int mode) {
        batching = true;
        // The changed range starts empty. MAX_VALUE paired with 0 lets min and max take the first
        // replacement's bounds.
        minChanged = Integer.MAX_VALUE;
        maxChanged = 0;
        history.begin(mode);
    }

    /**
     * Returns the highest level of annotation spans in the source.
     *
     * @return the highest level or -1 if there are no annotation spans.
     */
    public int getMaxLevel() {
        AnnotationSpan[] spans = getSpans(0, length(), AnnotationSpan.class);
        // Stays -1 when the text has no annotation spans.
        int severity = -1;
        for (AnnotationSpan span: spans) {
            if (span.getSeverity() > severity)
                severity = span.getSeverity();
        }
        return severity;
    }

    /**
     * Merges this task's ProblemSpans with the new problems in one pass. Identical spans are kept,
     * spans with no matching problem are removed, and new ones are added. A null task first
     * removes every ProblemSpan.
     */
    public void showProblems(String task, Problem[] problems, Layout layout) {
        int length = length();
        int lineCount = layout.getLineCount();

        // A null task first removes every ProblemSpan. The walk below then matches only spans
        // whose task is null.
        if (task == null)
            removeSpansOfType(length, ProblemSpan.class);

        ProblemSpan[] existing = getSpans(0, length, ProblemSpan.class);
        int index = 0;
        int count = existing.length;

        for (Problem problem: problems) {
            // Problem line numbers count from 1. Problems on lines the layout does not have are
            // skipped.
            int lineNo = problem.getLineNumber() - 1;
            if ((lineNo < 0) || (lineNo >= lineCount)) continue;

            int start = problem.getCharStart();
            if (start < 0)
                start = layout.getLineStart(lineNo);
            int end = problem.getCharEnd();
            if (end < 0)
                end = layout.getLineEnd(lineNo);
            // A start on a later line than line_number ends with the start's own line.
            if (end < start)
                end = layout.getLineEnd(layout.getLineForOffset(start));

            // Problems whose range runs past the text are dropped.
            if ((start > length) || (end > length))
                continue;

            // The walk treats spans and problems as ordered by start. Spans of other tasks are
            // skipped, and spans of this task that start before the current problem are removed as
            // unmatched.
            while (index < count) {
                if (!existing[index].getTask().equals(task)) {
                    index++;
                    continue;
                }
                if (start < getSpanStart(existing[index])) {
                    removeSpan(existing[index]);
                    index++;
                    continue;
                }
                break;
            }

            // A span with the same range, severity and message is kept rather than recreated.
            if ((index < count) &&
                (start == getSpanStart(existing[index])) &&
                (end == getSpanEnd(existing[index])) &&
                (problem.getSeverity() == existing[index].getSeverity()) &&
                (problem.getDescription().equals(existing[index].getMessage())))
            {
                index++;
                continue;
            }

            // The index does not advance when a new span is added, so the existing span there can
            // still match a later problem.
            setSpan(new ProblemSpan(problem.getTask(), problem.getDescription(),
                problem.getSeverity()), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // Spans of this task left after the last problem had no match and are removed.
        while (index < count) {
            if (existing[index].getTask().equals(task)) {
                removeSpan(existing[index]);
            }
            index++;
        }
    }

    private void clearMarkerSpans() { removeSpansOfType(length(), MarkerSpan.class); }

    private void removeSpansOfType(int length, Class<?> type) {
        try {
            Object[] spans = getSpans(0, length, type);
            for (Object span: spans)
                removeSpan(span);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    private void updateHighlighting() {
        // Highlighting is redone or markers are cleared according to the current file type,
        // coloring setting and timeout state.
        if (fileTypeSupported && syntaxColoring && !timedOut)
            highlightAll();
        else
            clearMarkerSpans();
    }

    private void highlightAll() {
        syntaxHighlighter.highlight(0);
    }
}
