package org.rennoro.xp.process;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.config.ProgramConfig;

import runtime.ProcessContext;
import components.ProcessFactory;

import org.rennoro.xp.R;

import prolog.PrologSystem;

import app.query.InfoRegistry;

import adapt.Adaptable;

import app.prolog.ModuleGoal;
import app.prolog.TokenScanner;

import org.rennoro.ui.Plugin;
import org.rennoro.ui.PluginDescriptor;

/**
 * Plugin that starts a Prolog process in steps: load the system module, load the user program,
 * check the goal, bind its variables, then pass the config and terminal to the listener. Every
 * failure or cancel ends in finish(), which reports onError(0).
 */
public class ProcessController implements Plugin, Adaptable
{
    private Context context;
    private ScriptHost terminal;
    private Callback listener;
    private Adaptable parent;
    private ProgramConfig config;

    /**
     * The system module must load before the program. A nonzero error number stops here, and the
     * program is never loaded.
     */
    private void loadSystem()
    {
        // Load RennoRo main ql module
        int errorNumber = getDatabase().ensureLoaded("asset:/lib/rennoro.ql", 0);
        if (errorNumber != 0)
        {
            showError(R.string.failed_load_system_module);
            return;
        }

        // Load the program
        LoadProgramTask task = new LoadProgramTask(context, config, terminal) {
            @Override
            protected void onCancel()
            {
                finish();
            }

            @Override
            protected void onLoaded()
            {
                runGoal();
            }
        };
        task.execute();
    }

    /**
     * Re-entered after each dialog that can change the goal (call dialog, bind dialog), so every
     * check runs again from the start on the stored goal.
     */
    private void runGoal()
    {
        String goal = config.getKey();

        // Check if goal is syntactically valid
        ModuleGoal moduleGoal = new ModuleGoal(getDatabase(), goal);
        if (!moduleGoal.isValid())
        {
            showDialog(R.string.erroneous_goal, String.format(context.getString(R.string.goal_syntactically_erroneous), goal));
            return;
        }

        // Make sure goal refers to a callable predicate
        if (!moduleGoal.isCallable())
        {
            // Dismissing this dialog finishes the process. OK opens the call dialog, whose confirm
            // runs runGoal again.
            new AlertDialog.Builder(context)
                .setTitle(R.string.undefined_predicate)
                .setMessage(String.format(context.getString(R.string.predicate_undefined), moduleGoal.describe(), config.getName()))
                .setOnCancelListener(this::onCancel)
                .setPositiveButton(R.string.ok, this::showCallDialog)
                .show();
            return;
        }

        goal = InfoRegistry.getInstance().expand(getDatabase(), goal, this);

        // Check to see if we need to bind variables
        config.setGoal(goal);
        String[] idents = TokenScanner.identifierNames(getDatabase(), goal);
        // The bind dialog re-enters runGoal, so the listener is only reached once the goal yields
        // no identifier names.
        if (idents.length != 0)
        {
            BindVariablesDialog dialog = new BindVariablesDialog(context, config, getDatabase(), idents)
            {
                @Override
                protected void onCancelled()
                {
                    finish();
                }

                @Override
                protected void onBound()
                {
                    runGoal();
                }
            };
            dialog.show();
            return;
        }

        // Finally, we have a goal that is valid and callable.
        listener.onLoaded(config, terminal);
    }

    private void showError(int resId)
    {
        showDialog(R.string.problem, context.getString(resId));
    }

    /**
     * Finishes straight after showing the dialog, without waiting for OK, so any error shown here
     * ends the process.
     */
    private void showDialog(int titleId, String message)
    {
        new AlertDialog.Builder(context)
            .setTitle(titleId)
            .setMessage(message)
            .setPositiveButton(R.string.ok, ProcessController::ignore)
            .show();
        finish();
    }

    /**
     * A terminal name other than Text, VT100 or Web falls back to JsonActionController.
     */
    private ScriptHost createTerminal(ProgramConfig program, ProcessContext context)
    {
        String terminal = program.getTerminal();
        if (terminal.equals("Text"))
            return new ConsoleView2(context);
        if (terminal.equals("VT100"))
            return new TerminalEmulator(context);
        if (terminal.equals("Web"))
            return new MagicViewProcess(context);
        JsonActionController controller = new JsonActionController(context);
        controller.setContext(this.context);
        return controller;
    }

    /**
     * terminal is still null when process creation failed in attach.
     */
    private void finish()
    {
        if (terminal != null)
            terminal.stop();
        listener.onError(0);
    }

    /**
     * Only valid once createTerminal has set terminal.
     */
    private PrologSystem getDatabase()
    {
        return terminal.getHost().getDatabase();
    }

    private static void ignore(DialogInterface dialog, int id)
    {
        
    }

    private void onCancel(DialogInterface dialogInterface)
    {
        finish();
    }

    private void showCallDialog(DialogInterface dialogInterface, int id)
    {
        new CallPredicateDialog(context, config, getDatabase())
        {
            @Override
            protected void onCancel()
            {
                finish();
            }

            @Override
            protected void onConfirm()
            {
                runGoal();
            }
         }.showCallDialog();
    }

    @Override
    public void attach(Context context, PluginDescriptor plugin, Adaptable parent, Plugin.Callback listener)
    {
        this.context = context;
        // getAdapter returns this copy, not the descriptor that was passed in, and runGoal's
        // setGoal writes to it.
        this.config = new ProgramConfig((ProgramConfig)plugin);
        this.parent = parent;
        this.listener = listener;

        ProcessContext process = ProcessFactory.getInstance().create(this.config);
        // On failure terminal stays null, and finish() skips stopping it.
        if (process == null)
        {
            showError(R.string.failed_create_process);
            return;
        }

        // At this point we can create the terminal
        this.terminal = createTerminal(this.config, process);

        // Load system libraries and user program
        loadSystem();
    }

    @Override
    public <T> T getAdapter(Class<T> serviceType)
    {
        // Only PluginDescriptor is answered here. Every other service type goes to the parent.
        if (serviceType.equals(PluginDescriptor.class))
            return (T) config;
        return parent.getAdapter(serviceType);
    }
}
