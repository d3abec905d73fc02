/*
 * Collects one Prolog term per variable name in a modal list dialog. On confirmation it
 * substitutes those terms for the names in the config's key text and stores the result as the
 * config's goal. Each list row is an EditText tied by position to the shared variables and values
 * arrays, whose indexes line up. Typing checks syntax and saves the text into values. The bind
 * button trims each value, fills blanks with an underscore-prefixed name and then calls onBound.
 * Subclasses supply onBound and onCancelled, and nothing is displayed until show() is called.
 */
package org.rennoro.xp.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Objects;

import app.config.ProgramConfig;

import app.prolog.TermChecker;
import app.prolog.TokenScanner;

import org.rennoro.xp.R;

import prolog.PrologSystem;

public abstract class BindVariablesDialog {
    /**
     * values starts as all nulls, one slot per variable, so a row that is never touched later
     * counts as blank.
     */
    public BindVariablesDialog(Context context, ProgramConfig config, PrologSystem system, String[] variables) {
        this.context = context;
        this.config = config;
        this.system = system;
        this.variables = variables;
        this.values = new String[variables.length];
    }

    public class VariableAdapter extends BaseAdapter {
        @Override
        public String getItem(int position) {
            return variables[position];
        }

        @Override
        public int getCount() {
            return variables.length;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            // A recycled row is bound again to its new variable, so a value stays with its variable.
            if (recycled == null) {
                recycled = getInflater().inflate(R.layout.bind_item, null);
                recycled.setTag(new VariableHolder(recycled));
            }
            ((VariableHolder) recycled.getTag()).bind(position);
            return recycled;
        }

        /**
         * Holds a row's field and the index it currently writes to; -1 means no index, so edits
         * are not stored anywhere.
         */
        public class VariableHolder {
            private final EditText editText;
            private int position = -1;

            public VariableHolder(View view) {
                editText = view.findViewById(R.id.edit_text);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The error mark is refreshed on every change, and the text is stored even
                        // when a syntax error is reported.
                        editText.setError(TermChecker.findSyntaxError(system, editable.toString()));
                        if (position >= 0)
                            values[position] = editable.toString();
                    }
                });
            }

            void bind(int index) {
                // setText fires the watcher, so clearing position first stops the new variable's
                // text from being written into the slot of the variable this row showed before.
                // position is set only once the text is in place.
                position = -1;
                editText.setHint(variables[index]);
                editText.setText(values[index]);
                position = index;
            }
        }
    }

    private final ProgramConfig config;
    private final PrologSystem system;
    private final Context context;
    private ListView listView;
    private final String[] variables;
    private final String[] values;

    private LayoutInflater getInflater() {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String getValueAt(int index) {
        // A variable whose row was never shown has no value.
        return values[index] == null ? null : values[index].trim();
    }

    /**
     * Perform final binding
     **/
    private void onBindConfirmed(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        // Each value is trimmed, and a null or empty one becomes an underscore plus the name. An
        // empty field for X yields _X, while "  foo " yields foo.
        int count = variables.length;
        String[] replacements = new String[count];
        for (int i = 0; i < count; i++) {
            String value = getValueAt(i);
            if (TextUtils.isEmpty(value))
                value = "_" + variables[i];
            replacements[i] = value;
        }
        // Replacements are in the same order as variables. The goal is set before onBound runs, so
        // the subclass callback sees the new goal.
        String goal = TokenScanner.substituteIdentifiers(system, config.getKey(), variables, replacements);
        config.setGoal(goal);
        onBound();
    }

    protected abstract void onCancelled();

    protected abstract void onBound();

    /**
     * The Cancel button and the cancel listener both end in onCancelled.
     */
    private void onCancelClicked(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
        onCancelled();
    }

    @SuppressWarnings("unused")
    private void onDismissed(@SuppressWarnings("unused") DialogInterface dialog) {
        onCancelled();
    }

    public void show() {
        @SuppressLint("InflateParams")
        View listLayout = getInflater().inflate(R.layout.bind_list, null);
        TextView label = listLayout.findViewById(R.id.text_view);
        // The list is headed by the key text into which the values will be substituted.
        label.setText(config.getKey());
        listView = listLayout.findViewById(R.id.list_view);
        listView.setAdapter(new VariableAdapter());
        // With setCancelable(false), the back key and outside touches do not close the dialog. The
        // title is singular only for exactly one variable.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle((variables.length == 1) ? R.string.bind_variable : R.string.bind_variables)
                .setView(listLayout)
                .setPositiveButton(R.string.bind, this::onBindConfirmed)
                .setNegativeButton(R.string.cancel, this::onCancelClicked)
                .setOnCancelListener(this::onDismissed)
                .setCancelable(false)
                .show();
                // Lets the input method show up for the edit fields
        Window window = dialog.getWindow();
        // Throws NullPointerException if the shown dialog has no window.
        Objects.requireNonNull(window);
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
