package app.debug.ui;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import app.common.ItemLabels;
import app.common.MessageUtils;
import app.config.ProgramConfig;
import org.rennoro.xp.R;

public class RunConfigChooser {
    /**
     * which is the tapped row; it indexes configs directly, so ItemLabels.of must give one label
     * per config in array order.
     */
    private static void dispatchChoice(final ConfigCallback callback, final ProgramConfig[] configs, DialogInterface dialog, int which) {
        callback.onConfigChosen(configs[which]);
    }

    /**
     * Lets the user select a config if more than one is available.
     * If only one choice is possible, call callback with it.
     * If there are none, display an error message.
     */
    public static void chooseConfig(final Context context, final int title, final ProgramConfig[] configs, final ConfigCallback callback) {
        // With no configs the callback is never called; only a message is shown.
        if (configs.length == 0) {
            MessageUtils.showMessage(context, R.string.missing_run_config);
        } else if (configs.length == 1) {
            // A single config skips the dialog and calls back right away.
            callback.onConfigChosen(configs[0]);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            CharSequence[] items = ItemLabels.of(configs);
            builder.setItems(items, (dialog, which) -> dispatchChoice(callback, configs, dialog, which));
            AlertDialog dlg = builder.create();
            // With several configs the callback runs later, and only if the user picks a row;
            // dismissing the dialog calls nothing.
            dlg.show();
        }
    }

    public interface ConfigCallback {
        void onConfigChosen(ProgramConfig config);
    }
}
