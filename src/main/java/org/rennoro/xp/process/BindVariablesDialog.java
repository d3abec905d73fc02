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

/**
 * Asks for a value per goal variable and substitutes the answers into the configured goal.
 */
public abstract class BindVariablesDialog {
    public BindVariablesDialog(Context context, ProgramConfig h, PrologSystem source, String[] variables) {
        this.context = context;
        this.host = h;
        this.source = source;
        this.variables = variables;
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
        public View getView(int position, View recycled, ViewGroup $) {
            // The holder and its hint are set only when a view is first inflated.
            if (recycled == null) {
                recycled = getInflater().inflate(R.layout.bind_item, null);
                recycled.setTag(new VariableHolder(recycled, variables[position]));
            }
            return recycled;
        }

        public class VariableHolder {
            private final EditText editText;

            public VariableHolder(View view, String label) {
                editText = view.findViewById(R.id.edit_text);
                editText.setHint(label);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence _$1, int _$2, int _$3, int _$4) {
                    }

                    @Override
                    public void onTextChanged(CharSequence _$1, int _$2, int _$3, int _$4) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        editText.setError(TermChecker.findSyntaxError(source, editable.toString()));
                    }
                });
            }
        }
    }

    private final ProgramConfig host;
    private final PrologSystem source;
    private final Context context;
    private ListView listView;
    private final String[] variables;

    private LayoutInflater getInflater() {
        return (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private String getValueAt(int index) {
        // Only views currently in the list have children here. A missing view gives null.
        View view = listView.getChildAt(index);
        if (view == null)
            return null;
        return ((VariableAdapter.VariableHolder) view.getTag()).editText.getText().toString().trim();
    }

    /**
     * Perform final binding
     **/
    private void onBindConfirmed(@SuppressWarnings("unused") DialogInterface _$1, @SuppressWarnings("unused") int _$2) {
        int count = variables.length;
        String[] replacements = new String[count];
        for (int i = 0; i < count; i++) {
            String value = getValueAt(i);
            // A blank or missing value falls back to the variable name prefixed with "_", so X
            // becomes "_X".
            if (TextUtils.isEmpty(value))
                value = "_" + variables[i];
            replacements[i] = value;
        }
        // The goal is rewritten and stored before onBound runs.
        String goal = TokenScanner.substituteIdentifiers(source, host.getGoal(), variables, replacements);
        host.setGoal(goal);
        onBound();
    }

    protected abstract void onCancelled();

    protected abstract void onBound();

    private void onCancelClicked(@SuppressWarnings("unused") DialogInterface _$1, @SuppressWarnings("unused") int _$2) {
        onCancelled();
    }

    @SuppressWarnings("unused")
    private void onDismissed(@SuppressWarnings("unused") DialogInterface _$) {
        onCancelled();
    }

    public void show() {
        @SuppressLint("InflateParams")
        View listLayout = getInflater().inflate(R.layout.bind_list, null);
        TextView label = listLayout.findViewById(R.id.text_view);
        label.setText(host.getGoal());
        listView = listLayout.findViewById(R.id.list_view);
        listView.setAdapter(new VariableAdapter());
        AlertDialog dialog = new AlertDialog.Builder(context)
                .t((variables.length == 1) ? R.string.bind_variable : R.string.bind_variables)
                .v(listLayout)
                .p(R.string.bind, this::onBindConfirmed)
                .k(R.string.cancel, this::onCancelClicked)
                .n(this::onDismissed)
                .d(false)
                .w();
                // Lets the input method show up for the edit fields
        Window w = dialog.getWindow();
        // Throws if the dialog has no window.
        Objects.requireNonNull(w);
        w.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
