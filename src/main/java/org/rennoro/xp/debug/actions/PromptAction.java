/*
 * Button that opens an interactive prompt for the current debug target by launching a run
 * configuration that carries the target's label. It is enabled only for a live target with a
 * non-empty label. A click prefers the configuration named Top-level Loop and otherwise lets the
 * user pick one from the Repl category.
 */
package org.rennoro.xp.debug.actions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.debug.api.DebugTarget;

import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.debug.ui.ProcessRegistry;
import app.debug.ui.RunConfigChooser;
import app.debug.view.DebugElementView;

import org.rennoro.xp.R;

/**
 * Interactive prompt action button
 */
public class PromptAction extends DebugElementView {
    public PromptAction(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void showPrompt(ProgramConfig descr) {
        // Sets the chosen configuration's label to this element's label before launching it, with
        // this view as the Adaptable source.
        descr.setLabel(getLabel());
        ProcessRegistry.getInstance().launchInternal(getHostContext(), descr, false, false, this);
    }

    @Override
    public void refresh() {
        DebugTarget dbg = getDebugTarget();
        setEnabled(dbg != null && !dbg.isTerminated() && !getLabel().isEmpty());
    }

    @Override
    public void onClick(View v) {
        ProgramConfig descr = ConfigTable.findByName("Top-level Loop");
        if (descr != null) {
            showPrompt(descr);
        } else {
            // Without the named configuration, the chooser lists the Repl category and passes the
            // pick to showPrompt.
            RunConfigChooser.chooseConfig(getHostContext(), R.string.prompt_using,
                    ConfigTable.findByCategory("Repl"), this::showPrompt);
        }
    }
}
