/*
 * Edits Prolog source in a monospace view and draws a gutter of icons for annotation spans:
 * breakpoints, problems and the current debug line. Breakpoints are kept in step with
 * AnnotationManager in both directions, and current-line markers follow SessionRegistry, both
 * through the listener interfaces. Each selection change schedules a snackbar, 2 s later, that
 * lists the problem messages on the selected lines. The selection menu can open a file named by a
 * load directive. initialize must run before use, because it installs the factory that
 * getEditable's cast depends on. Any method that needs a layout posts a retry of itself while the
 * layout is still null.
 */
package org.rennoro.xp.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.common.ActivityUtils;
import app.common.ClipboardUtils;
import app.common.ThemeColors;
import app.common.ListenerList;
import app.common.PathUtils;
import app.common.TintUtils;

import app.debug.core.DebugSession;
import app.debug.core.EventHub;
import app.debug.core.SessionListener;
import app.debug.core.SessionRegistry;

import components.AppComponents;

import androidx.core.graphics.ColorUtils;

import app.debug.ui.ProcessRegistry;

import breakpoints.Annotation;
import breakpoints.AnnotationListener;
import breakpoints.AnnotationManager;

import org.rennoro.xp.R;
import org.rennoro.xp.problem.ProblemActivity;

import settings.AppSettings;

import app.problems.Problem;
import app.problems.ProblemIcons;
import app.problems.ProblemStore;

import prolog.PrologTerm;

import app.resource.ResourceUtils;

import selection.SelectionEvent;
import selection.SelectionInfo;
import selection.SelectionListener;

import span.AnnotationModel;
import span.AnnotationRange;
import span.AnnotationSpan;
import span.ProblemSpan;
import span.CurrentLineSpan;
import span.BreakpointSpan;

import org.rennoro.ui.LaunchSpec;

/**
 * Provides an editor for Prolog source.
 */
public class SourceEdit extends AppCompatEditText implements AnnotationListener, SessionListener
{
    /**
     * Gutter icon geometry from updateGutter; onDraw shifts the top and bottom by lineHeight times
     * the line index.
     */
    private int iconTop;
    private int iconBottom;
    private int iconRight;
    private int gutterLeft;
    private int lineHeight;
    /**
     * Snackbar currently on screen, or null when none is shown.
     */
    private Snackbar snackbar;
    /**
     * Its right edge is the gutter width, which updateGutter subtracts from the padding again on
     * the next call.
     */
    private Rect gutterRect;
    /**
     * Range saved by scheduleUpdate and read by feedbackRunnable when it runs later.
     */
    private int pendingStart;
    private int pendingEnd;

    private Paint linePaint;

    /**
     * Its descriptor summary is the location string that annotations, sessions and problems are
     * matched against.
     */
    private LaunchSpec source;

    /**
     * Held as a single instance so removeCallbacks can cancel a pending debounce run.
     */
    private final Runnable annotationUpdater = this::updateAnnotations;

    private final ListenerList<SelectionListener> listeners = new ListenerList<>();

    public SourceEdit(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Returns a name that is an absolute URI unchanged. Otherwise it tries the file's parent path
     * first and then each library directory, and for each one the name as written, then with a pl
     * extension, then with a ql extension. The first path that exists wins. A name starting with
     * "/" is tried as it stands, without a directory prefix. Returns null when the line is not a
     * load directive or when nothing exists.
     */
    private static String resolveIncludePath(String line, String location)
    {
        PrologTerm goal = AppComponents.getInstance()
                            .getSystem()
                            .newTerm(line);
        // Null here means the action mode adds no Open item.
        if (!isLoadDirective(goal))
            return null;
        String name = getIncludeName(goal);

        // Look for first-class URI
        if (Uri.parse(name)
            .isAbsolute())
            return name;

        // Check directive name is a file path
        List<String> paths = new ArrayList<>();
        paths.add(PathUtils.getParentPath(location));
        paths.addAll(Arrays.asList(AppSettings.getLibraries()));
        List<String> extensions = new ArrayList<>();
        extensions.add(name);
        extensions.add(PathUtils.replaceExtension(name, "pl"));
        extensions.add(PathUtils.replaceExtension(name, "ql"));
        for (String path : paths)
        {
            for (String ext : extensions)
            {
                String fullPath = ext.startsWith("/") ? ext : path + "/" + ext;
                if (ResourceUtils.exists(fullPath))
                    return fullPath;
            }
        }
        return null;
    }

    /**
     * Reads the file argument of the directive body; it is valid only after isLoadDirective has
     * returned true.
     */
    private static String getIncludeName(PrologTerm term)
    {
        return term.getArg(1)
            .getArg(1)
            .getFunctor()
            .getName();
    }

    private static boolean isLoadDirective(PrologTerm term)
    {
        if (!term.isValid())
            return false;
        if (term.isAtom())
            return false;
        if (!term.hasFunctor(":-", 1))
            return false;
        PrologTerm arg = term.getArg(1);
        if (!arg.hasFunctor("ensure_loaded", 1) && !arg.hasFunctor("include", 1) && !arg.hasFunctor("use_module", 1) && !arg.hasFunctor("use_module", 2) && !arg.hasFunctor("pragma", 1))
            return false;
        arg = arg.getArg(1);
        // The file must be an atom, which PrologTerm tells by isAtom() (isCompound() is a compound).
        return arg.isAtom();
    }

    /**
     * A true result consumes the event, so the view's own touch handling does not see it.
     */
    private static boolean onTouchWithDetector(GestureDetector detector, View v, MotionEvent event)
    {
        return detector.onTouchEvent(event);
    }

    /**
     * Always returns false, so hover events are never consumed.
     */
    private static boolean handleHover(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_HOVER_ENTER:
            event.getX();
            break;
        case MotionEvent.ACTION_HOVER_MOVE:
            event.getY();
            break;
        }
        return false;
    }

    /**
     * Posted when no layout exists yet; onSessionAdded checks the layout again and may post once
     * more.
     */
    private void retryMark(DebugSession session)
    {
        onSessionAdded(session);
    }

    /**
     * Re-enters highlightProblems, which again checks whether a layout exists.
     */
    private void retryAnnotate(String task, Problem[] problems)
    {
        highlightProblems(task, problems);
    }

    private void scheduleSelectionUpdate()
    {
        scheduleUpdate(getSelectionStart(), getSelectionEnd());
    }

    /**
     * Each call cancels any pending feedback and hides the current snackbar, so a quick run of
     * selection changes shows one snackbar, for the last range, 2000 ms after it. Nothing is
     * scheduled before layout.
     */
    private void scheduleUpdate(int begin, int end)
    {
        if (getLayout() != null)
        {
            dismissFeedback();
            pendingStart = begin;
            pendingEnd = end;
            postDelayed(feedbackRunnable, 2000);
        }
    }

    private String getLocation()
    {
        return source.getDescriptor().getSummary();
    }

    /**
     * Takes the layout line holding the selection start; the text returned includes that line's
     * terminator, if any.
     */
    private String getSelectedLine()
    {
        int begin = getSelectionStart();
        int line = getLayout().getLineForOffset(begin);
        int s = getLayout().getLineStart(line);
        int e = getLayout().getLineEnd(line);
        return getEditable().subSequence(s, e)
            .toString();
    }

    /**
     * Gutter width is 1.5 × text size, and the icon is a square of min(line height, gutter width),
     * centred. Example: text size 20 gives width 30. With line height 24 the icon is 24,
     * gutterLeft is 3 and iconRight is 27. The gutter width replaces the previous one in the left
     * padding.
     */
    private void updateGutter()
    {
        // Get font information so we can show status icons on the gutter.
        int blockWidth = (int)(getTextSize() * 1.5);
        int oldWidth = gutterRect == null ? 0 : gutterRect.right;
        setPadding(getPaddingLeft() - oldWidth + blockWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        gutterRect = new Rect(0, 0, blockWidth, 0); // Set height in onDraw (handle vertical scroll)
        lineHeight = getLineHeight();
        int iconSize = Math.min(lineHeight, blockWidth);
        gutterLeft = (blockWidth - iconSize) / 2;
        // Centres the icon in the line height, then moves it down by half the font descent,
        // rounded to the nearest pixel.
        int baseline = (lineHeight - iconSize) / 2 + (int)(getPaint()
                                                               .getFontMetrics()
                                                               .descent / 2.0f + 0.5);
        iconTop = getPaddingTop() + baseline;
        iconRight = gutterLeft + iconSize;
        iconBottom = iconTop + iconSize;
    }

    /**
     * Also cancels a feedback run still waiting on its delay.
     */
    private void dismissFeedback()
    {
        removeCallbacks(feedbackRunnable);
        if (snackbar != null)
        {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    public void notifySelectionListeners(SelectionEvent event)
    {
        for (SelectionListener listener : listeners)
            listener.onSelection(event);
    }

    /**
     * A SpanWatcher set over 0 to length, inclusive at both ends, is told about changes to spans
     * anywhere in the text.
     */
    protected void installSpanWatcher()
    {
        SourceEditor editable = getEditable();
        // Watch span changes over the whole text
        editable.setSpan(new SpanChangeWatcher(), 0, length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void initialize(Context context, LaunchSpec source)
    {
        // Installed before text is assigned, so getEditable's cast to SourceEditor holds. The
        // text is assigned again at once, so drawing before the file is loaded finds one too.
        super.setEditableFactory(new EditableFactory());
        setText("");

        this.source = source;

        setTypeface(Typeface.MONOSPACE);
        // The size is in sp, matching onPreferenceChanged, whose setTextSize(float) also uses sp.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getPreferences()
                                                    .getInt("pref_editor_font_size", getResources().getInteger(R.integer.font_size_default)));
        // The visible-password variation and NO_SUGGESTIONS ask the keyboard not to autocorrect or
        // suggest words in source text.
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Get font information so we can show status icons on the gutter.
        updateGutter();

        int sourceBackground = ThemeColors.resolveThemeColor(context, R.attr.colorBackgroundSource);
        int sourceForeground = ThemeColors.resolveThemeColor(context, R.attr.colorForegroundSource);
        linePaint = new Paint();
        // The gutter fill is the source background blended 5% toward the foreground colour.
        linePaint.setColor(ColorUtils.blendARGB(sourceBackground, sourceForeground, 0.05f));

        // A tap in the gutter is passed on to the annotation manager
        GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Adding the scroll offsets turns the tap into content coordinates. Taps up to 2.5
                // times the text size count, which is wider than the 1.5 times gutter: with text
                // size 20 the gutter is 30 wide but x up to 50 toggles. The annotation line passed
                // on is 1-based.
                int xPos = (int)(e.getX() + getScrollX());
                int yPos = (int)(e.getY() + getScrollY());
                Layout layout = getLayout();
                int line = layout.getLineForVertical(yPos);
                return line < layout.getLineCount() && xPos <= getTextSize() * 2.5 && AnnotationManager.getInstance()
                                                                                         .toggle(getLocation(), line + 1);
            }
        });

        setOnTouchListener((v, event) -> onTouchWithDetector(detector, v, event));

        // Both registrations are removed in unregister.
        AnnotationManager.getInstance()
            .addListener(this);
        SessionRegistry.getInstance()
            .addListener(this);

        setCustomSelectionActionModeCallback(new ActionMode.Callback()
        {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // The Open item appears only when the line with the selection start names a load
                // target that resolves to an existing file.
                String line = getSelectedLine();
                String location = resolveIncludePath(line, getLocation());
                if (location != null)
                {
                    MenuItem item = menu.add(Menu.NONE, R.id.action_open, Menu.NONE, R.string.open);
                    item.setIcon(R.drawable.source_open);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                if (item.getItemId() == R.id.action_open)
                {
                    String line = getSelectedLine();
                    // Resolved again at click time from the current selection, not cached from
                    // onCreateActionMode.
                    String location = resolveIncludePath(line, getLocation());
                    ProcessRegistry.getInstance()
                        .launch(getContext(), location, false);
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {

            }
        });

        setOnHoverListener((v, event) -> handleHover(v, event));
    }

    /**
     * Also cancels pending problem feedback so no snackbar appears over a disabled editor.
     */
    public void disable()
    {
        setEnabled(false);
        setCursorVisible(false);
        clearFocus();
        dismissFeedback();
    }

    public void onPreferenceChanged(SharedPreferences prefs, String key)
    {
        // The editable gets every change first; only the font size key also resizes the text and
        // rebuilds the gutter.
        SourceEditor e = getEditable();
        e.onPreferenceChanged(prefs, key);
        if (key.equals("pref_editor_font_size"))
        {
            setTextSize(prefs.getInt("pref_editor_font_size", getResources().getInteger(R.integer.font_size_default)));
            updateGutter();
        }
    }

    public void enable()
    {
        setEnabled(true);
        requestFocus();
        setCursorVisible(true);
        // Brings back the problem feedback for wherever the cursor is now.
        scheduleSelectionUpdate();
    }

    /**
     * Undoes the two listener registrations made in initialize.
     */
    protected void unregister()
    {
        AnnotationManager.getInstance()
            .removeListener(this);
        SessionRegistry.getInstance()
            .removeListener(this);
    }

    public void addSelectionListener(SelectionListener listener)
    {
        listeners.add(listener);
    }

    /**
     * With no breakpoint spans yet, adds spans for stored annotations whose line is still valid and
     * removes stale ones from the manager. Otherwise it writes each span's current 1-based line
     * back to the manager when edits have moved it. Without a layout it retries on the next post.
     */
    public void updateAnnotations()
    {
        Layout layout = getLayout();

        if (layout == null)
        {
            post(this::updateAnnotations);
            return;
        }

        AnnotationManager manager = AnnotationManager.getInstance();
        Annotation[] annotations = manager.getAnnotations(getLocation());

        AnnotationModel model = getAnnotationModel();

        BreakpointSpan[] spans = model.getAllAnnotations(BreakpointSpan.class);
        if (spans.length == 0)
        {
            for (Annotation annotation : annotations)
            {
                String location = annotation.getLocation();
                int lineNumber = annotation.getLine();
                if (manager.isValid(location, lineNumber))
                    onAnnotationAdded(annotation);
                else
                    manager.remove(annotation);
            }
        }
        else
        {
            for (BreakpointSpan span : spans)
            {
                int lineNumber = layout.getLineForOffset(model.getStart(span)) + 1;
                Annotation annotation = span.getAnnotation();
                if (lineNumber == annotation.getLine())
                    continue;
                annotation.setLine(lineNumber);
                manager.update(annotation);
            }
        }
    }

    /**
     * Removes all current-line spans, then adds one again for each session running this file.
     */
    public void refreshMarkers()
    {
        if (getLayout() == null)
        {
            post(this::refreshMarkers);
            return;
        }

        AnnotationModel model = getAnnotationModel();

        // Old markers are cleared first so re-adding the sessions does not duplicate them.
        AnnotationSpan[] spans = model.getAllAnnotations(CurrentLineSpan.class);
        for (AnnotationSpan span : spans)
            model.remove(span);

        DebugSession[] sessions = SessionRegistry.getInstance()
                                      .findSessions(getLocation());
        for (DebugSession session : sessions)
            onSessionAdded(session);
    }

    public void highlightProblems(String task, Problem[] problems)
    {
        Layout layout = getLayout();

        if (layout == null)
        {
            // Retries through the editable's handler instead of the view's post.
            SourceEditor editable = getEditable();
            Handler handler = editable.getHandler();
            handler.post(() -> retryAnnotate(task, problems));
            return;
        }

        SourceEditor editable = getEditable();
        editable.showProblems(task, problems, layout);

        // Reschedules the feedback so the snackbar reflects the new problems at the cursor.
        if (isEnabled())
            scheduleSelectionUpdate();
    }

    // This gets called both when selection changes and when gesture activity occurs
    private final Runnable feedbackRunnable = new Runnable()
    {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void run()
        {
            // Widens the pending range to whole lines, from the start of the first line to the end
            // of the last, and collects every annotation span in it; the messages are joined with
            // newlines.
            Layout layout = getLayout();
            int firstLine = layout.getLineForOffset(pendingStart);
            int lastLine = layout.getLineForOffset(pendingEnd);
            int lineStart = layout.getLineStart(firstLine);
            int lineEnd = layout.getLineEnd(lastLine);
            SourceEditor editable = getEditable();
            AnnotationSpan[] found = editable.getSpans(lineStart, lineEnd, AnnotationSpan.class);

            // Map the highest severity present into the color to draw the issue icon
            StringBuilder builder = new StringBuilder();
            AnnotationSpan mostSevere = null;

            for (AnnotationSpan span : found)
            {
                if (builder.length() > 0)
                    builder.append('\n');
                builder.append(span.getMessage());

                // The strict greater-than keeps the first span found among those with equal
                // severity.
                if (mostSevere == null || span.getSeverity() > mostSevere.getSeverity())
                    mostSevere = span;
            }

            // With no span or a negative severity no snackbar is shown; otherwise the severity
            // indexes severityColors.
            if (mostSevere == null || mostSevere.getSeverity() < 0)
                return;

            snackbar = Snackbar.make(SourceEdit.this, builder.toString(), Snackbar.LENGTH_LONG);
            View view = snackbar.getView();
            // The snackbar takes the editor's own background colour.
            view.setBackgroundColor(((ColorDrawable)SourceEdit.this.getBackground()).getColor());
            TextView textView = view.findViewById(R.id.snackbar_text);
            textView.setMaxLines(getResources().getInteger(R.integer.design_snackbar_text_max_lines));
            int colorRes = ProblemIcons.severityColors[mostSevere.getSeverity()];
            textView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
            textView.setCompoundDrawablePadding((int)getContext().getResources()
                                                            .getDimension(R.dimen.feedback_drawable_padding));
            int resId = R.drawable.playlist_play;
            Drawable icon = TintUtils.tintDrawableWithColorRes(getContext(), resId, colorRes);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(textView, null, null, icon, null);

            // Copied to a final local so the touch listener can capture it.
            AnnotationSpan shown = mostSevere;
            textView.setOnTouchListener(new TintUtils.DrawableTouchListener()
            {
                @SuppressLint("ClickableViewAccessibility")
                @Override
                protected void onDrawableClicked(View v, int which)
                {
                    // A tap on the icon finds the stored problem on the span's 1-based line, or id
                    // 0 if there is none, stores it as the selection, and opens ProblemActivity.
                    int spanStartAt = getEditable()
                                         .getSpanStart(shown);
                    int lineNum = layout.getLineForOffset(spanStartAt);
                    Problem[] result = ProblemStore.getByLocationAndLine(getLocation(), lineNum + 1);
                    long id = result.length == 0 ? 0 : result[0].getId();
                    ProblemActivity.storeSelection(getLocation(), id);
                    ActivityUtils.startActivity(getActivity(), ProblemActivity.class);
                }
            });
            snackbar.show();
        }
    };

    @Override
    public void onSessionRemoved(DebugSession session)
    {
        if (session.getSourceName()
            .equals(getLocation()))
        {
            AnnotationModel model = getAnnotationModel();
            AnnotationSpan[] spans = model.getAllAnnotations(CurrentLineSpan.class);
            for (AnnotationSpan span : spans)
            {
                // Compares by identity, so markers that belong to other sessions on the same file
                // stay.
                if (span == session.getSpan())
                    model.remove(span);
            }
        }
    }

    @Override
    public void onSessionAdded(DebugSession session)
    {
        if (session.getSourceName()
            .equals(getLocation()))
        {
            Layout layout = getLayout();
            if (layout == null)
            {
                post(() -> retryMark(session));
            }
            else
            {
                // The value from getLineNumber is taken as a 1-based line. 0, negative or past the
                // last line adds no marker.
                int lineNum = session.getLineNumber();
                if (lineNum > 0 && lineNum <= layout.getLineCount())
                {
                    // Converts to 0-based layout lines. The range is an offset plus a length
                    // covering that line; the cursor then moves to the line's start.
                    int lineBegin = layout.getLineStart(lineNum - 1);
                    int lineEnd = layout.getLineEnd(lineNum - 1);
                    AnnotationRange range = new AnnotationRange(lineBegin, lineEnd - lineBegin);
                    getAnnotationModel().addRange(session.getSpan(), range);
                    setSelection(lineBegin);
                }
            }
        }
    }

    @Override
    public void onAnnotationRemoved(Annotation annotation)
    {
        String location = annotation.getLocation();
        if (location.equals(getLocation()))
        {
            int lineNum = annotation.getLine();
            // The annotation line is 1-based, so line n maps to layout line n minus 1.
            if (lineNum - 1 < getLayout().getLineCount())
            {
                int lineBegin = getLayout().getLineStart(lineNum - 1);
                int lineEnd = getLayout().getLineEnd(lineNum - 1);
                AnnotationModel model = getAnnotationModel();
                BreakpointSpan[] spans = model.getAnnotations(lineBegin, lineEnd, BreakpointSpan.class);
                for (BreakpointSpan span : spans)
                    model.remove(span);
            }
        }
    }

    public AppCompatActivity getActivity()
    {
        return ActivityUtils.findActivity(this);
    }

    public AnnotationModel getAnnotationModel()
    {
        SourceEditor editor = getEditable();
        return editor.getAnnotationModel();
    }

    public SourceEditor getEditable()
    {
        // The cast holds because EditableFactory always returns a SourceEditor.
        return (SourceEditor)getEditableText();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Made as tall as the larger of the view and the laid-out text, so the gutter also covers
        // content scrolled into view.
        gutterRect.bottom = Math.max(getHeight(), getLayout().getHeight());
        canvas.drawRect(gutterRect, linePaint);

        Layout layout = getLayout();
        AnnotationModel model = getAnnotationModel();

        AnnotationSpan[] spans = model.getAllAnnotations(AnnotationSpan.class);
        for (AnnotationSpan span : spans)
        {
            int lineNum = layout.getLineForOffset(model.getStart(span));
            Drawable drawable = span.getIcon();
            drawable.setBounds(gutterLeft, iconTop + lineHeight * lineNum, iconRight, iconBottom + lineHeight * lineNum);
            drawable.draw(canvas);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {
        super.onSelectionChanged(selStart, selEnd);

        // The null check covers calls made while the superclass constructor runs, before this
        // class's field initializers have run.
        if (listeners != null && !listeners.isEmpty())
        {
            // Holds the start and length; start and end lines are 0-based and are set only once a
            // layout exists.
            SelectionInfo selectionInfo = new SelectionInfo(getLocation(), selStart, selEnd - selStart);
            if (getLayout() != null)
            {
                selectionInfo.setStartLine(getLayout().getLineForOffset(selStart));
                selectionInfo.setEndLine(getLayout().getLineForOffset(selEnd));
            }
            notifySelectionListeners(selectionInfo);
        }

        // Every selection change restarts the 2 s feedback timer, whether or not listeners exist.
        scheduleUpdate(selStart, selEnd);
    }

    @Override
    public boolean onTextContextMenuItem(int id)
    {
        if (id == android.R.id.paste)
        {
            // From API 23 paste becomes paste-as-plain-text; before that the clipboard's styles
            // are stripped first. Either way the pasted text brings no spans with it.
            if (Build.VERSION.SDK_INT >= 23)
                id = android.R.id.pasteAsPlainText;
            else
                ClipboardUtils.stripClipboardStyles(getContext());
        }

        return super.onTextContextMenuItem(id);
    }

    @Override
    public void onAnnotationUpdated(Annotation annotation)
    {
        String location = annotation.getLocation();
        if (location.equals(getLocation()))
        {
            int lineNum = annotation.getLine();
            if (lineNum - 1 < getLayout().getLineCount())
            {
                int lineBegin = getLayout().getLineStart(lineNum - 1);
                int lineEnd = getLayout().getLineEnd(lineNum - 1);
                AnnotationModel model = getAnnotationModel();
                BreakpointSpan[] spans = model.getAnnotations(lineBegin, lineEnd, BreakpointSpan.class);
                for (BreakpointSpan span : spans)
                {
                    // Matches by annotation id and swaps in the new object, then redraws so the
                    // icon reflects it.
                    if (annotation.getId() == span.getAnnotation()
                                         .getId())
                        span.setAnnotation(annotation);
                }
                invalidate();
            }
        }
    }

    public void removeSelectionListener(SelectionListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void onAnnotationAdded(Annotation annotation)
    {
        String location = annotation.getLocation();
        if (location.equals(getLocation()))
        {
            int lineNum = annotation.getLine();
            if (lineNum - 1 < getLayout().getLineCount())
            {
                int lineBegin = getLayout().getLineStart(lineNum - 1);
                int lineEnd = getLayout().getLineEnd(lineNum - 1);
                AnnotationModel model = getAnnotationModel();
                // The new span covers the whole of the annotation's 1-based line.
                BreakpointSpan span = new BreakpointSpan(annotation);
                model.addSpan(span, lineBegin, lineEnd);
            }
        }
    }

    private class SpanChangeWatcher implements SpanWatcher
    {
        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end)
        {
        }

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end)
        {
            // Removing a BreakpointSpan, for example by deleting its text, also deletes the stored
            // annotation.
            if (what instanceof ProblemSpan)
            {
                // A removed problem span posts a flagged event for this editor through EventHub.
                EventHub.postFlagged(SourceEdit.this, 512);
            }
            else if (what instanceof BreakpointSpan)
            {
                AnnotationManager.getInstance()
                    .remove(((BreakpointSpan)what).getAnnotation());
            }
        }

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend)
        {
            if (what instanceof BreakpointSpan)
            {
                // Debounce annotation updates
                removeCallbacks(annotationUpdater);
                // Each change resets the 1000 ms timer, so updateAnnotations runs once after edits
                // pause.
                postDelayed(annotationUpdater, 1000);
            }
        }
    }

    public static class EditableFactory extends Editable.Factory
    {
        @Override
        public Editable newEditable(CharSequence source)
        {
            // Reuses a SourceEditor as it is and wraps any other text in a new one, so the
            // editable text is always a SourceEditor.
            return source instanceof SourceEditor ? (SourceEditor)source : new SourceEditor(source);
        }
    }
}
