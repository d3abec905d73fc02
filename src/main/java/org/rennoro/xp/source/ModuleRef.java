/*
 * Subclasses supply onResolved. resolve() shows the dialog at once, with the config's name in the
 * message. Only the Run button reaches onResolved, so Abort or dismissing the dialog does nothing
 * further.
 */
package org.rennoro.xp.source;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.config.ProgramConfig;

import org.rennoro.xp.R;

/**
 * Asks whether to run a program whose build reported errors; Run hands the configuration on.
 */
public abstract class ModuleRef {

    private final Context context;
    private final ProgramConfig config;

    public ModuleRef(Context context, ProgramConfig config) {
        this.context = context;
        this.config = config;
    }

    public void resolve() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.problem)
                .setMessage(String.format(context.getString(R.string.problems_occurred_run_anyway), config.getName()))
                .setPositiveButton(R.string.run, (dialog, which) -> onResolved(config))
                .setNegativeButton(R.string.abort, null)
                .show();
    }

    /**
     * Called from the Run button's click listener on the UI thread, with the config given to the
     * constructor.
     */
    protected abstract void onResolved(ProgramConfig config);
}
