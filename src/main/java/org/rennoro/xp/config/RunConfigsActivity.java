/*
 * Runs the run-configuration screen, switching one layout between a name-sorted list and an editor
 * fragment in the detail container. The fragment field doubles as the mode: non-null means
 * editing, and the menu, back handling and actions read it. Saving, deleting or discarding ends in
 * closeEditor, which removes the fragment and reloads the list from ConfigTable. Imports and
 * exports go through a file picker whose result starts an import or export task; running hands the
 * configuration to ProcessRegistry and finishes.
 */
package org.rennoro.xp.config;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;

import java.util.Arrays;

import app.common.ActivityUtils;
import app.common.MessageUtils;
import app.common.UriHelper;
import app.config.ConfigTable;
import app.config.ExportConfigTask;
import app.config.ImportConfigTask;
import app.config.ProgramConfig;
import app.config.RunConfigFragment;
import app.debug.ui.ProcessRegistry;

import org.rennoro.xp.R;

/**
 * Lists the run configurations: tap one to edit it, hold it to run, delete it or toggle its
 * autostart. The menu adds, imports, exports and adds the presets; while editing it saves, runs
 * and deletes.
 */
public class RunConfigsActivity extends AppCompatActivity {
    /**
     * Static, so it outlives this instance; showList checks and then clears it, so it selects at
     * most once.
     */
    private static String rememberedName;

    private ListView listView;
    private View detail;
    /**
     * Non-null exactly while the editor shows; edit sets it and closeEditor clears it.
     */
    private RunConfigFragment fragment;
    /**
     * The list in shown order; click positions index into it, so showList refills it together with
     * the adapter.
     */
    private ProgramConfig[] configs;

    /**
     * The first configuration an import brought in, selected when the list shows next.
     */
    public static void rememberConfigName(String name) {
        rememberedName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.run_configs);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.run_configs);
        listView = findViewById(R.id.list_view);
        detail = findViewById(R.id.detail_container);
        listView.setOnItemClickListener((parent, view, position, id) -> edit(configs[position]));
        listView.setOnItemLongClickListener((parent, view, position, id) -> showActions(configs[position]));
        // showList needs listView, so it comes after the views are found.
        showList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.run_configs_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Editing hides the list actions and shows save, run and delete instead.
        boolean editing = fragment != null;
        menu.findItem(R.id.action_add).setVisible(!editing);
        menu.findItem(R.id.action_import).setVisible(!editing);
        menu.findItem(R.id.action_export).setVisible(!editing);
        menu.findItem(R.id.action_presets).setVisible(!editing);
        menu.findItem(R.id.action_save).setVisible(editing);
        menu.findItem(R.id.action_run).setVisible(editing);
        // Delete shows only when the edited configuration has a stored id; id 0 marks one not yet
        // inserted, as save also assumes.
        menu.findItem(R.id.action_delete).setVisible(editing && fragment.requireArguments().getLong("_id") != 0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add)
            edit(new ProgramConfig("", ""));
        else if (id == R.id.action_import)
            ActivityUtils.startFilePicker(this, Intent.ACTION_OPEN_DOCUMENT, 1636);
        else if (id == R.id.action_export)
            ActivityUtils.startFilePicker(this, Intent.ACTION_CREATE_DOCUMENT, 1637);
        else if (id == R.id.action_presets)
            addPresets();
        else if (id == R.id.action_save)
            save();
        else if (id == R.id.action_run) {
            // Run saves first; an invalid configuration is not run, since save returns null after
            // its message.
            ProgramConfig config = save();
            if (config != null)
                run(config);
        } else if (id == R.id.action_delete) {
            // Deletes by the id in the fragment's arguments, so the stored row goes even if fields
            // were edited.
            ConfigTable.getInstance().deleteEntry(fragment.requireArguments().getLong("_id"));
            closeEditor();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two picker requests are handled: 1636 from the import action, 1637 from export;
        // a cancelled pick is ignored.
        if (resultCode != RESULT_OK || data == null || (requestCode != 1636 && requestCode != 1637))
            return;
        // A URI that UriHelper cannot turn into a path ends the handling without a message.
        String path = UriHelper.getPath(this, data.getData());
        if (path == null)
            return;
        if (requestCode == 1636) {
            // The anonymous subclass refreshes the list after the import; super runs first to keep
            // the task's own completion handling.
            new ImportConfigTask(this) {
                @Override
                protected void onPostExecute(Integer count) {
                    super.onPostExecute(count);
                    showList();
                }
            }.execute(path);
        } else {
            // Export changes no rows, so the list is not reloaded.
            new ExportConfigTask(this).execute(path);
        }
    }

    @Override
    public void onBackPressed() {
        // With no editor open, back leaves the screen.
        if (fragment == null) {
            super.onBackPressed();
        } else if (fragment.hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.unsaved_changes, fragment.requireArguments().getString("name")))
                    .setPositiveButton(R.string.save, (dialog, which) -> save())
                    .setNegativeButton(R.string.discard, (dialog, which) -> closeEditor())
                    .setNeutralButton(R.string.cancel, null)
                    .show();
        } else {
            closeEditor();
        }
    }

    private void showList() {
        // Reloads from ConfigTable and sorts by name ignoring case, so click positions follow the
        // sorted array.
        configs = ConfigTable.findWhere(null);
        Arrays.sort(configs, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        listView.setAdapter(new ArrayAdapter<ProgramConfig>(this, android.R.layout.simple_list_item_1, configs) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ProgramConfig config = configs[position];
                // The start drawable is the configuration's icon and the end one marks autostart;
                // 0 leaves a side empty.
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(view, config.getIcon(), 0,
                        config.isAutostart() ? R.drawable.pause_circle : 0, 0);
                view.setCompoundDrawablePadding(view.getPaddingStart());
                return view;
            }
        });
        for (int i = 0; i < configs.length; i++) {
            // Each matching name is scrolled to and checked; with duplicate names the last match
            // is where the list ends up.
            if (configs[i].getName().equals(rememberedName)) {
                listView.setSelection(i);
                listView.setItemChecked(i, true);
            }
        }
        // Cleared even with no match, so a remembered name serves one list load only.
        rememberedName = null;
    }

    private void edit(ProgramConfig config) {
        fragment = new RunConfigFragment();
        fragment.setArguments(config.toBundle());
        // commitNow applies the replacement at once, before the views are switched.
        getSupportFragmentManager().beginTransaction().replace(R.id.detail_container, fragment).commitNow();
        listView.setVisibility(View.GONE);
        detail.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    private void closeEditor() {
        // Called only while editing, with fragment set.
        getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        fragment = null;
        detail.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
        showList();
    }

    /**
     * Stores the edited configuration, or refuses a wrong one with a message; null when refused.
     */
    private ProgramConfig save() {
        // Built from the editor's current state; its id decides below between insert and replace.
        ProgramConfig config = new ProgramConfig(fragment.buildConfigBundle());
        if (!config.isValid()) {
            MessageUtils.showMessage(this, R.string.invalid_config);
            return null;
        }
        // Id 0 means not yet stored, so it is inserted; otherwise the row with that id is
        // replaced.
        if (config.getId() == 0)
            ConfigTable.getInstance().insertEntry(config);
        else
            ConfigTable.getInstance().replaceEntry(config.getId(), config);
        // Closing also reloads the list, so a renamed configuration shows in its sorted place.
        closeEditor();
        return config;
    }

    private void addPresets() {
        // Inserts each preset from ConfigTable, then reloads the list once.
        for (ProgramConfig config : ConfigTable.createPresets())
            ConfigTable.getInstance().insertEntry(config);
        showList();
    }

    private boolean showActions(ProgramConfig config) {
        // The item order must match the which indexes handled below: 0 run, 1 edit, 2 toggle
        // autostart, 3 delete.
        String[] actions = {getString(R.string.run), getString(R.string.edit),
                getString(config.isAutostart() ? R.string.autostart_off : R.string.autostart_on),
                getString(R.string.delete_config)};
        new AlertDialog.Builder(this)
                .setTitle(config.getName())
                .setItems(actions, (dialog, which) -> {
                    if (which == 0) {
                        run(config);
                    } else if (which == 1) {
                        edit(config);
                    } else if (which == 2) {
                        // Toggles the listed copy, writes it back by id, then reloads so the end
                        // marker updates.
                        config.toggleAutostart();
                        ConfigTable.getInstance().replaceEntry(config.getId(), config);
                        showList();
                    } else {
                        ConfigTable.getInstance().deleteEntry(config.getId());
                        // Reloading keeps positions in step with configs after the row is gone.
                        showList();
                    }
                })
                .show();
        // True consumes the long press, so no plain click follows.
        return true;
    }

    /**
     * The main screen, which this one returns to, launches the pending configuration with its own
     * context when it resumes.
     */
    private void run(ProgramConfig config) {
        // Queued before finishing, so the configuration is pending by the time the main screen
        // resumes.
        ProcessRegistry.getInstance().addConfig(config);
        finish();
    }
}
