/*
 * Hosts one source file page. attach finds the scroll views and SourceEdit and asks the panel's
 * SourceEditor to load the file; when loading reports a status, the text, problem highlights and
 * saved cursor are put in place. Menu ids go first to the SourceEditor and then to run, debug,
 * build, save, export and close actions built on ConfigTable, BuildRunner and ProcessRegistry.
 * File pickers report back through onCommand by request code. Cursor and scroll are saved per
 * location on pause and restored on resume, and the ProblemStore and EventHub listeners added in
 * attach are removed in unregister.
 */
package org.rennoro.xp.source;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import org.rennoro.xp.R;
import org.rennoro.xp.activity.ViewManager;
import org.rennoro.xp.problem.ProblemActivity;
import org.rennoro.xp.process.ScriptHost;

import adapt.Adaptable;

import app.build.BuildRunner;

import androidx.core.graphics.ColorUtils;

import app.common.ActivityUtils;
import app.common.ThemeColors;
import app.common.MessageUtils;
import app.common.PathUtils;
import org.rennoro.xp.process.MessageHelper;

import app.config.ConfigTable;
import app.config.ContextSpec;
import app.config.ProgramConfig;

import app.debug.core.EventHub;
import app.debug.core.MessageEvent;
import app.debug.core.MessageListener;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.ui.MenuFeature;

import app.problems.ProblemListener;
import app.problems.ProblemStore;

import app.debug.ui.ProcessRegistry;
import app.debug.ui.RunConfigChooser;

import selection.SelectionListener;

import settings.AppSettings;

import app.resource.PageView;
import app.resource.ResourceUtils;

public class SourceView extends FrameLayout
        implements MenuFeature, PageView, Adaptable, ProblemListener, MessageListener {

    /**
     * Also the AppSettings key that holds the chosen config's summary between createDocument and
     * writeFile, since the picker result brings back only a name.
     */
    private static final String TAG = SourceView.class.getSimpleName();
    /**
     * Request codes handed to the file picker and matched again in onCommand.
     */
    private static final int REQUEST_SAVE_AS = 1436;
    private static final int REQUEST_EXPORT = 1437;
    private SourceEdit editor;
    private ScrollView verticalScroll;
    private HorizontalScrollView horizontalScroll;
    private GestureDetectorCompat gestureDetector;
    private LaunchSpec launch;
    /**
     * Set by runSource and cleared by onMessage once the next page-opened message with a
     * MenuFeature arrives.
     */
    private boolean launchPending;
    /**
     * True while applySelection is at work, and it stays true while a restore is waiting for
     * layout, so onPause does not overwrite the saved state meanwhile.
     */
    private boolean restoringCursor;
    private boolean lightBackground;

    public SourceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callback for load; a non-zero status only adds the snackbar. The text watcher is added after
     * setText, so putting the loaded text in is not reported to the editable as an edit. onResume
     * runs last so the saved selection is applied to text that now exists.
     */
    private void applyEditable(SourceEditor editable, int status) {
        if (status != 0) {
            MessageHelper.showSnackbar(this, getContext().getString(R.string.syntax_coloring_turned_off));
        }
        editable.rebuildPresenters();
        editor.setText(editable);
        editor.addTextChangedListener(editable);
        editor.highlightProblems(null, ProblemStore.getByLocation(getLocation()));
        editor.updateAnnotations();
        editor.refreshMarkers();
        editor.installSpanWatcher();
        EventHub.postFlagged(this, 512);
        onResume();
    }

    private AppCompatActivity getActivity() {
        return (AppCompatActivity) getContext();
    }

    /**
     * The location comes from this descriptor, so after onNewFileNamed replaces it every later
     * getLocation call uses the new name.
     */
    private FileSource getConfig() {
        return (FileSource) getLaunch().getDescriptor();
    }

    private SourceEditor getEditable() {
        return getPanel().getEditor();
    }

    private String getExtension() {
        return PathUtils.getFileExtension(getLocation());
    }

    private SourceViewPanel getPanel() {
        return (SourceViewPanel) getLaunch().getSolver();
    }

    /**
     * True when a config exists for the file's parent directory.
     */
    private boolean hasProject() {
        return ConfigTable.findByLocation(PathUtils.getParentPath(getLocation())) != null;
    }

    /**
     * True when any config applies to the file or one of its parent paths.
     */
    private boolean hasRunnables() {
        return ConfigTable.findWithParents(getLocation()).length > 0;
    }

    private boolean isPrologFile() {
        return getExtension().equals("pl");
    }

    private static void onCancel(DialogInterface dialog, int whichButton) {
        //Nothing
    }

    /**
     * Closes without saving: the page's process is stopped and its listeners are removed.
     */
    private void onDiscard(DialogInterface dialog, int whichButton) {
        stopAndUnregister();
    }

    /**
     * A config for the built directory is ensured first; a positive option then opens the problem
     * list with selection 0.
     */
    private void onBuildDone(String location, int option) {
        ConfigTable.findOrCreate(location);
        if (option > 0) {
            ProblemActivity.storeSelection(location, 0L);
            openProblem();
        }
    }

    private void onNewFileNamed(String name) {
        getLaunch().setDescriptor(new FileSource(name));
        save();
    }

    /**
     * Option 2 opens the problem list with selection -1 for the config's summary; any other option
     * goes on to the file picker for the export target.
     */
    private void onExportBuildDone(ProgramConfig cfg, int option) {
        if (option == 2) {
            ProblemActivity.storeSelection(cfg.getSummary(), -1L);
            openProblem();
        } else {
            createDocument(cfg);
        }
    }

    private boolean onToolboxEmpty(MenuItem item) {
        MessageUtils.showMessage(getContext(), R.string.toolbox_empty);
        return true;
    }

    /**
     * Runs the chosen tool with a ReconcileHandler bound to this page's SourceEditor.
     */
    private boolean onToolboxItem(ProgramConfig cfg, MenuItem item) {
        ProcessRegistry.getInstance().launchWith(
                getContext(), cfg, new ReconcileHandler(getContext(), getEditable()));
        return true;
    }

    /**
     * Target of the retry that applySelection posts while the editor has no layout.
     */
    private void restoreSelection(int selectionStart, int selectionEnd,
                                  int scrollX, int scrollY) {
        applySelection(selectionStart, selectionEnd, scrollX, scrollY);
    }

    private void runAs(boolean debug, ProgramConfig cfg) {
        runOrConfirm(cfg, debug);
    }

    /**
     * Directory locations first ask through BuildRunner mode 2; plain paths start at once.
     */
    private void runOrConfirm(ProgramConfig cfg, boolean debug) {
        if (cfg.isDirectoryLocation()) {
            // The choice the dispatcher reports goes to runWithSelection, where values above 1
            // resolve the config through ModuleRef first.
            BuildRunner.dispatch(getContext(), 2,
                    cfg.getSummary(), choice -> runWithSelection(cfg, debug, choice));
        } else {
            runSource(cfg, debug);
        }
    }

    /**
     * With no config for the file or its parents, a new one is created for the file and run at
     * once; otherwise the user picks one from the found configs.
     */
    private void runWithChoice(boolean debug) {
        ProgramConfig[] rc = ConfigTable.findWithParents(getLocation());
        if (rc.length == 0) {
            final ProgramConfig cfg = ConfigTable.createConfig(getLocation());
            runOrConfirm(cfg, debug);
        } else {
            RunConfigChooser.chooseConfig(getContext(), R.string.run_as, rc,
                    cfg -> runAs(debug, cfg));
        }
    }

    /**
     * Item 0 or 1 runs cfg as given; any higher value runs the config that ModuleRef resolves.
     */
    private void runWithSelection(ProgramConfig cfg, boolean debug, int item) {
        if (item > 1) {
            new ModuleRef(getContext(), cfg) {

                @Override
                protected void onResolved(ProgramConfig c) {
                    runSource(c, debug);
                }
            }.resolve();
        } else {
            runSource(cfg, debug);
        }
    }

    private void runSource(ProgramConfig cfg, boolean debug) {
        // onMessage then loads this file into the Repl page that the launch opens.
        launchPending = true;
        // The flag is set before the launch call, so a page-opened message sent during the call is
        // already matched.
        ProcessRegistry.getInstance().launchInternal(getContext(), cfg, debug, true, this);
    }

    private void saveAs() {
        ActivityUtils.startFilePicker(getActivity(), "android.intent.action.CREATE_DOCUMENT", REQUEST_SAVE_AS);
    }

    private void stopAndUnregister() {
        ProcessRegistry.getInstance().stopAndRemove(getLaunch());
        unregister();
    }

    /**
     * Touches on both scroll views go to the gesture detector, and returning true consumes the
     * event so the scroll view does not handle it.
     */
    private boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    private void buildForExport(ProgramConfig cfg) {
        BuildRunner.dispatch(getContext(), 2, cfg.getSummary(),
                option -> onExportBuildDone(cfg, option));
    }

    /**
     * Builds the file's parent directory with mode 0.
     */
    private void build() {
        String location = PathUtils.getParentPath(getLocation());
        BuildRunner.dispatch(getContext(), 0, location,
                option -> onBuildDone(location, option));
    }

    /**
     * An unmodified file closes at once; otherwise a dialog that cannot be dismissed by tapping
     * outside asks first, and only Discard closes, while Cancel keeps the page open.
     */
    private void closeSource() {
        SourceEditor editable = getEditable();
        if (!editable.isModified()) {
            stopAndUnregister();
        } else {
            new AlertDialog.Builder(getContext())
                    .setMessage(R.string.discard_changes)
                    .setPositiveButton(R.string.discard, (dialog, which) -> onDiscard(dialog, which))
                    .setNegativeButton(R.string.cancel, (dialog, which) -> onCancel(dialog, which))
                    .setCancelable(false).show();
        }
    }

    /**
     * The summary is stored before the picker opens because onCommand gets only the picked name
     * back.
     */
    private void createDocument(ProgramConfig cfg) {
        AppSettings.putString(TAG, cfg.getSummary());
        ActivityUtils.startFilePicker(getActivity(), "android.intent.action.CREATE_DOCUMENT", REQUEST_EXPORT);
    }

    /**
     * Only enabled configs for this file are offered for export.
     */
    private void exportRunnable() {
        String location = getLocation();
        RunConfigChooser.chooseConfig(
                getContext(), R.string.export_as_runnable, ConfigTable.findEnabled(location),
                cfg -> buildForExport(cfg));
    }

    private void debugSource() {
        runWithChoice(true);
    }

    private void openProblem() {
        ActivityUtils.startActivity(getActivity(), ProblemActivity.class);
    }

    private void run() {
        runWithChoice(false);
    }

    private void save() {
        getEditable().save(getContext(), getLocation());
    }

    /**
     * Reads the summary that createDocument stored under TAG and hands it, with the picked name,
     * to ExportTask.
     */
    private void writeFile(String exportDirectoryName) {
        String name = AppSettings.getString(TAG);
        new ExportTask(getContext()).execute(new String[]{name, exportDirectoryName});
    }

    protected String getLocation() {
        return getConfig().getLocation();
    }

    /**
     * Acts only while a run is pending and only on a ViewManager message of type 16 with extra 256
     * that carries a MenuFeature page.
     */
    @Override
    public void onMessage(MessageEvent msg) {
        if (launchPending) {
            if (msg.getSource() instanceof ViewManager) {
                if (msg.getType() == 16) {
                    if (msg.getExtra() == 256) {
                        if (msg.getData() instanceof MenuFeature) {
                            MenuFeature mf = (MenuFeature) msg.getData();
                            LaunchSpec pageLaunch = mf.getLaunch();
                            if (pageLaunch.getDescriptor() instanceof ProgramConfig) {
                                ProgramConfig cfg = (ProgramConfig) pageLaunch.getDescriptor();
                                // Only a Repl page whose context spec accepts this file's
                                // extension gets the load command.
                                if (cfg.getCategory().equals("Repl")) {
                                    ContextSpec cs = cfg.getContextSpec();
                                    if ((cs != null) && cs.matches(getExtension())) {
                                        ScriptHost sc = (ScriptHost) pageLaunch.getSolver();
                                        if (sc.isReadyForInput()) {
                                            // For a location /w/main.pl this sends {'/w/main.pl'}.
                                            // and a newline, but only if the host says it is ready
                                            // for input.
                                            String command = String.format("{'%s'}.\n", getLocation());
                                            sc.onOutput(command);
                                        }
                                    }
                                }
                            }
                            // Cleared for the first MenuFeature page of this kind even when it is
                            // not a matching Repl or the host is not ready, so later pages are
                            // ignored.
                            launchPending = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Only problems for this file matter; a null originator reloads all of its problems, and a
     * named one reloads only that task's problems for the editor.
     */
    @Override
    public void onProblemsChanged(String location, String originator) {
        if (getLocation().equals(location)) {
            editor.highlightProblems(originator, originator == null ? ProblemStore.getByLocation(getLocation()) : ProblemStore.getByLocationAndTask(location, originator));
            EventHub.postFlagged(this, 512);
        }
    }

    /**
     * launch must be stored first, since getLocation, getEditable and getConfig all read it. The
     * listeners added here stay until unregister.
     */
    @Override
    public void attach(Context context, LaunchSpec launch) {
        this.launch = launch;
        verticalScroll = findViewById(R.id.vertical_scroll);
        horizontalScroll = findViewById(R.id.horizontal_scroll);
        // A luminance threshold of 0.5: white (1.0) counts as light, while mid grey 0x808080
        // (about 0.22) and black count as dark.
        lightBackground = ColorUtils.calculateLuminance(
                ThemeColors.resolveThemeColor(context, R.attr.colorBackgroundSource)) >= 0.5;
        editor = findViewById(R.id.source_edit);
        editor.initialize(context, launch);
        SourceEditor editable = getEditable();
        // applyEditable runs with the status that load reports, which finishes setting up the
        // text.
        editable.load(context, getLocation(),
                status -> applyEditable(editable, status));
        ProblemStore.getInstance().addListener(this);
        EventHub.getInstance().addMessageListener(this);
    }

    @Override
    public LaunchSpec getLaunch() {
        return launch;
    }

    @Override
    public int getMenuResource() {
        return R.menu.source_menu;
    }

    @Override
    public void onPreferenceChanged(SharedPreferences prefs, String key) {
        editor.onPreferenceChanged(prefs, key);
    }

    /**
     * The SourceEditor sees each id first, so its handling wins; ids nobody handles return false.
     */
    @Override
    public boolean onMenuItemSelected(int resource) {
        SourceEditor editable = getEditable();
        if (editable.handleMenuItem(resource)) {
            return true;
        } else if (resource == R.id.action_run) {
            run();
            return true;
        } else if (resource == R.id.action_build) {
            build();
            return true;
        } else if (resource == R.id.action_debug) {
            debugSource();
            return true;
        } else if (resource == R.id.action_save) {
            save();
            return true;
        } else if (resource == R.id.action_save_as) {
            saveAs();
            return true;
        } else if (resource == R.id.action_export) {
            exportRunnable();
            return true;
        } else if (resource == R.id.action_close) {
            closeSource();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only Context is offered; any other class gives null.
     */
    @Override
    public <T> T getAdapter(Class<T> instanceKey) {
        if (instanceKey.equals(Context.class)) {
            return (T) getContext();
        }
        return null;
    }

    /**
     * The toolbox submenu is filled only while it is empty, so it is built on the first call and
     * then kept. Its items come from cached configs under "edit" for the file's display extension,
     * with ids 0, 1, 2 in order. With none found, tapping the toolbox shows a message instead.
     */
    @Override
    public void prepareMenu(Menu menu) {
        SourceEditor editable = getEditable();
        editable.updateMenu(menu);
        MenuItem toolMenu = menu.findItem(R.id.action_toolbox);
        SubMenu submenu = toolMenu.getSubMenu();
        int count = submenu.size();
        if (count == 0) {
            int cnt = 0;
            submenu.removeGroup(R.id.group_toolbox);
            String location = getConfig().getLocation();
            ProgramConfig[] cfgs = ConfigTable.getInstance().findCached("edit", ResourceUtils.getDisplayExtension(location));
            int len = cfgs.length;
            if (len == 0) {
                toolMenu.setOnMenuItemClickListener(mi -> onToolboxEmpty(mi));
            } else {
                for (int i = 0; i < len; i++) {
                    ProgramConfig cfg = cfgs[i];
                    String cmdText = cfg.getName();
                    MenuItem item = submenu.add(R.id.group_toolbox, cnt++, 200, cmdText);
                    item.setOnMenuItemClickListener(mi -> onToolboxItem(cfg, mi));
                }
            }
        }
        // Run and debug are shown for .pl files or when any config applies to the file.
        menu.findItem(R.id.action_run).setVisible(isPrologFile() || hasRunnables());
        // Build is shown only when no config exists for the parent directory, the location is a
        // plain path and it has a non-empty parent.
        menu.findItem(R.id.action_build).setVisible((!hasProject()) && PathUtils.isPlainPath(getLocation()) && (!TextUtils.isEmpty(PathUtils.getParentPath(getLocation())))
        );
        menu.findItem(R.id.action_debug).setVisible(isPrologFile() || hasRunnables());
        // Export needs at least one enabled config; Save needs unsaved changes and a plain path.
        menu.findItem(R.id.action_export).setVisible(ConfigTable.findEnabled(getLocation()).length > 0);
        menu.findItem(R.id.action_save).setVisible(editable.isModified() && PathUtils.isPlainPath(
                getLocation()));
    }

    @Override
    public boolean isLightBackground() {
        return lightBackground;
    }

    /**
     * Needs attach first, since the scroll views are found there; each call replaces the detector.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void setExtGestureListener(GestureDetector.OnGestureListener gestureListener) {
        gestureDetector = new GestureDetectorCompat(getContext(), gestureListener);
        OnTouchListener touchListener = (v, event) -> onTouch(v, event);
        verticalScroll.setOnTouchListener(touchListener);
        horizontalScroll.setOnTouchListener(touchListener);
    }

    /**
     * Other request codes return false, so the caller can route them elsewhere.
     */
    @Override
    public boolean onCommand(int requestCode, String name) {
        if (requestCode == REQUEST_SAVE_AS) {
            onNewFileNamed(name);
            return true;
        } else if (requestCode == REQUEST_EXPORT) {
            writeFile(name);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The editor is disabled, and cursor and scroll are saved for this location unless a restore
     * is in progress.
     */
    @Override
    public void onPause() {
        editor.disable();
        if (!restoringCursor) {
            AppSettings.getViewStates().saveViewState(getLocation(), editor.getSelectionStart(),
                    editor.getSelectionEnd(), horizontalScroll.getScrollX(),
                    verticalScroll.getScrollY());
        }
    }

    /**
     * Restores the saved state for this location, if one exists.
     */
    @Override
    public void onResume() {
        editor.enable();
        ViewState s = AppSettings.getViewStates().findViewState(getLocation());
        if (s != null) {
            applySelection(s.getSelectionStart(), s.getSelectionEnd(),
                    s.getScrollX(), s.getScrollY());
        }
    }

    public void unregister() {
        editor.unregister();
        ProblemStore.getInstance().removeListener(this);
        EventHub.getInstance().removeMessageListener(this);
    }

    /**
     * With no layout yet it posts a retry and returns early, leaving restoringCursor set until the
     * retry finishes.
     */
    private void applySelection(int selectionStart, int selectionEnd,
                                int scrollX, int scrollY) {
        restoringCursor = true;
        Layout layout = editor.getLayout();
        if (layout == null) {
            // Not laid out yet, retry after the next layout pass
            post(() -> restoreSelection(selectionStart, selectionEnd, scrollX, scrollY));
            return;
        }

        int len = editor.length();
        // Both ends must lie within the text; the end of the text counts. Scroll is applied only
        // when both offsets are non-negative.
        if ((selectionStart >= 0) && (selectionStart <= len)
                && (selectionEnd >= 0) && (selectionEnd <= len)) {
            editor.setSelection(selectionStart, selectionEnd);
            if ((scrollX >= 0) && (scrollY >= 0)) {
                horizontalScroll.scrollTo(scrollX, 0);
                verticalScroll.scrollTo(0, scrollY);
            }
        } else if ((selectionStart >= 0) && (selectionEnd < 0) &&
                (selectionStart < layout.getLineCount())) {
            editor.setSelection(layout.getLineStart(selectionStart));
        }
        restoringCursor = false;
    }

    public void removeSelectionListener(SelectionListener l) {
        editor.removeSelectionListener(l);
    }

    public void addSelectionListener(SelectionListener l) {
        editor.addSelectionListener(l);
    }
}
