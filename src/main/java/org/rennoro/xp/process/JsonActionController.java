/*
 * Turns JSON lines printed by a Prolog goal into Android UI. Each complete output line is parsed
 * as a term, converted to JSON and, on the handler's thread, dispatched by its "action" and "type"
 * to a toast or an alert dialog. A dialog's selections collect in a fresh DialogState; the tap,
 * button or cancel that ends it formats a "{[click=...,value=...]}" reply, writes it back as a
 * clause and resumes the engine if it is waiting. setContext must be called before the first
 * action, since every dialog and toast is built on that context. When the engine reports a result
 * the controller detaches from the sink, and for most results it asks the process registry to stop
 * it.
 */
package org.rennoro.xp.process;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.common.LineBuffer;
import app.debug.ui.ProcessRegistry;
import app.prolog.ResultListener;
import app.prolog.StringQuotes;
import app.prolog.TermChecker;

import components.AppComponents;
import runtime.ProcessContext;

import org.json.JSONObject;

import prolog.PrologEngine;

import java.util.ArrayList;

// Process that handles JSON-formatted messages
// containing UI actions such as alert dialogs or toasts.
//
public class JsonActionController extends BaseProcess implements ScriptHost, ProcessListener {

    /**
     * Created with no looper argument, so it binds to the looper of the thread that constructs the
     * controller; parsed actions and the stop request are posted here so UI work runs there rather
     * than on the caller of onMessage.
     */
    private final Handler handler = new Handler();
    /**
     * Accumulates message fragments; onMessage goes on only when feed returns a line.
     */
    private final LineBuffer lineBuffer = new LineBuffer();
    private final ProcessContext host;

    /**
     * Replaced by resetState for every alert and set to null by sendResult; each dialog type fills
     * only its own field, which is how sendResult picks the value format.
     */
    private DialogState state;
    private Context context;

    // The option group (dialog state) used internally by this class.
    //
    private static class DialogState {
        /**
         * Index of the selected radio item, or null while nothing is selected.
         */
        Integer singleChoice;
        /**
         * Index of the tapped list item; set only by simple_choice dialogs.
         */
        Integer simpleChoice;
        /**
         * One flag per multi_choice label, indexed by label position.
         */
        boolean[] checked;
        /**
         * One entry per input field, in label order.
         */
        ChoiceItem[] items;
    }

    // Represents a single item in the data
    // option of a "input" action message.
    //
    private static class ChoiceItem {
        /**
         * Shown as the field's hint.
         */
        String label;
        /**
         * Initial text of the field, or null to leave it empty.
         */
        String value;
        /**
         * The field created for this item; sendResult reads its text back when a button is
         * clicked.
         */
        EditText editor;
        ChoiceItem(String label) {
            this.label = label;
        }
    }

    public JsonActionController(ProcessContext host) {
        super(host);
        this.host = host;
        // Registers for the goal's output so printed lines arrive in onMessage.
        getSink().addListener(this);
        new ResultListener(getEngine()) {
            @Override protected void onResult(int result) {
                // Detaching first means no output printed after the result becomes a new action.
                getSink().removeListener(JsonActionController.this);
                // Any result other than 4 stops the process.
                if (result != 4)
                    handler.post(this::postStop);
            }
            // Runs on the handler's thread and posts once more through the host, so the registry
            // stop happens on the host's posting path.
            private void postStop() {
                host.post(this::stopProcess);
            }
            private void stopProcess() {
                ProcessRegistry.getInstance().stopProcess(JsonActionController.this);
            }
        };
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private PrologEngine getEngine() {
        return getHost().getEngine();
    }

    @Override
    public void onInputNeeded(ListenerHost sink) {
    }

    @Override
    public ProcessContext getHost() {
        return host;
    }

    @Override
    public void onMessage(String message, ListenerHost sink) {
        var line = lineBuffer.feed(message);
        if (line == null)
            return;
        var system = getHost().getDatabase();
        // Parsed against the host's database; a line that is not a valid term is dropped without
        // any reply.
        var term = system.newTerm(line, 256);
        if (!term.isValid())
            return;
        // Lines whose term has no JSON form are dropped as well.
        var text = JsonUtils.termToJsonText(term);
        if (text == null)
            return;
        var action = JsonUtils.parseJson(text);
        // Parsing happens on the caller's thread, while the action itself runs later on the
        // handler's thread.
        if (action != null)
            handler.post(() -> handleAction(action));
    }

    @Override
    public int execute(String... commands) {
        // Only the first command is run; any further arguments are not used.
        return getHost().runGoal(commands[0]);
    }

    @Override
    public boolean isReadyForInput() {
        return false;
    }

    @Override
    public int getStatusIcon() {
        return 0;
    }

    @Override
    public int getLayoutResource() {
        return 0;
    }

    @Override
    public void onOutput(String text) {
        // After a stop request the reply is dropped and the engine is not resumed.
        if (!getHost().isStopRequested()) {
            // The reply becomes a clause, e.g. "{[click=negative]}.\n", and a suspended engine is
            // resumed right after so it can read it.
            write(text + ".\n");
            if (getEngine().isPending()) {
                getEngine().resume();
            }
        }
    }

    @Override
    public void stop() {
        // Passes false to the host's stop, whereas MagicViewProcess passes true.
        getHost().stop(false);
    }

    // Called when an action message is received from the goal.
    // Dispatches to the appropriate handler based on action type.
    //
    private void handleAction(JSONObject action) {
        dispatchAction(action);
    }

    // Dispatches actions according to the selected action category.
    //
    private void dispatchAction(JSONObject action) {
        // A missing "action" or a name other than alert, toast or sound does nothing.
        var name = JsonUtils.optString(action, "action");
        if (name == null)
            return;
        switch (name) {
            case "alert":
                dispatchDialog(action);
                break;
            case "toast":
                showToast(action);
                break;
            case "sound":
                playSound(action);
                break;
        }
    }

    // Dispatches alert actions according to the selected dialog type.
    //
    private void dispatchDialog(JSONObject action) {
        var type = JsonUtils.optString(action, "type");
        if (type == null)
            return;
        // Reset before the type switch, so even an unknown type or a dialog that ends up not shown
        // discards the previous dialog's selections.
        resetState();
        switch (type) {
            case "message":
                showMessageDialog(action);
                break;
            case "simple_choice":
                showSimpleChoiceDialog(action);
                break;
            case "single_choice":
                showSingleChoiceDialog(action);
                break;
            case "multi_choice":
                showMultiChoiceDialog(action);
                break;
            case "input":
                showInputDialog(action);
                break;
        }
    }

    // Shows a text message dialog.
    //
    private void showMessageDialog(JSONObject action) {
        // Title and buttons come from "options" and the text from "data"; a missing or empty
        // "data" shows no dialog at all.
        var builder = buildDialog(action);
        var data = JsonUtils.optString(action, "data");
        if (!TextUtils.isEmpty(data)) {
            builder.setMessage(data);
            showDialog(builder);
        }
    }

    // Shows a simple choice dialog (clickable items).
    // Simple choices transmit the index of the clicked item.
    //
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void showSimpleChoiceDialog(JSONObject action) {
        var builder = buildDialog(action);
        // "data" must be an array that converts to strings; otherwise no dialog appears.
        var items = JsonUtils.optArray(action, "data");
        if (items == null)
            return;
        var labels = JsonUtils.toStringArray(items);
        if (labels == null)
            return;
        // A list dialog built with setItems is dismissed by the tap itself, so the item click
        // alone ends the dialog.
        builder.setItems(labels, this::onSimpleChoiceClick);
        showDialog(builder);
    }

    private void onSimpleChoiceClick(DialogInterface dialog, int which) {
        // A tap reports "positive" with the index, e.g. tapping the third item sends
        // "{[click=positive,value=2]}".
        state.simpleChoice = which;
        sendResult("positive");
    }

    // Shows a single choice dialog (radion buttons).
    // Single choices transmit the index of the selected option.
    //
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void showSingleChoiceDialog(JSONObject action) {
        var builder = buildDialog(action);
        var items = JsonUtils.optArray(action, "data");
        if (items == null)
            return;
        var labels = JsonUtils.toStringArray(items);
        if (labels == null)
            return;
        var value = JsonUtils.optNestedInteger(action, "options", "value");
        // -1 tells setSingleChoiceItems that no radio button starts checked; options {"value":1}
        // checks the second item and, with no tap, a positive click returns value 1.
        var checkedItem = (value == null) ? -1 : value;
        // A preselected item counts as chosen until another one is tapped.
        if (value != null)
            state.singleChoice = value;
        builder.setSingleChoiceItems(labels, checkedItem, this::onSingleChoiceSelected);
        showDialog(builder);
    }

    private void onSingleChoiceSelected(DialogInterface dialog, int which) {
        // Only records the choice; the reply is sent by a button. With no preselection and no tap,
        // singleChoice stays null and the reply carries only the click.
        state.singleChoice = which;
    }

    // Shows a multi choice dialog.
    // Multi choices transmit a list of indexes of the selected options.
    //
    private void showMultiChoiceDialog(JSONObject action) {
        var builder = buildDialog(action);
        var items = JsonUtils.optArray(action, "data");
        if (items == null)
            return;
        var labels = JsonUtils.toStringArray(items);
        if (labels == null)
            return;
        // Sized to the labels so onMultiChoiceChanged can index by position; every entry starts
        // false unless preselected.
        state.checked = new boolean[labels.length];
        var indices = JsonUtils.optNestedArray(action, "options", "value");
        // Left null when there is no preselection, which setMultiChoiceItems treats as all
        // unchecked.
        boolean[] selected = null;
        if (indices != null) {
            var array = JsonUtils.toIntArray(indices);
            // A value list that cannot be read as integers cancels the dialog.
            if (array == null)
                return;
            selected = new boolean[labels.length];
            // An index outside the labels is ignored.
            for (var index : array)
                if (index >= 0 && index < labels.length)
                    selected[index] = true;
            // Preselected items count as checked until they are unticked.
            state.checked = selected.clone();
        }
        builder.setMultiChoiceItems(labels, selected, this::onMultiChoiceChanged);
        showDialog(builder);
    }

    private void onMultiChoiceChanged(DialogInterface dialog, int which, boolean checked) {
        // which is a label position, so it always fits state.checked, which was sized from the
        // same labels.
        state.checked[which] = checked;
    }

    // Shows a input choice dialog, which contans an EditText
    // item for each item listed in the "data" key.
    //
    private void showInputDialog(JSONObject action) {
        var builder = buildDialog(action);
        var items = JsonUtils.optArray(action, "data");
        if (items == null)
            return;
        var labels = JsonUtils.toStringArray(items);
        if (labels == null)
            return;
        // One field per label, so the number of inputs follows the length of "data".
        state.items = new ChoiceItem[labels.length];
        for (var i = 0; i < labels.length; i++)
            state.items[i] = new ChoiceItem(labels[i]);
        items = JsonUtils.optNestedArray(action, "options", "value");
        String[] values = null;
        if (items != null) {
            values = JsonUtils.toStringArray(items);
            if (values == null)
                return;
        }
        if (values != null) {
            // More initial values than labels cancels the dialog; fewer fill only the first
            // fields, e.g. labels [a,b,c] with values [x] prefill only the first.
            if (values.length > labels.length)
                return;
            for (var i = 0; i < values.length; i++)
                state.items[i].value = values[i];
        }

        var layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Convert the margins from dp to the corresponding
        // number of pixels on the current device screen.
        //
        var metrics = context.getResources().getDisplayMetrics();
        // 20 dp at the sides and 10 dp on top; at a display density of 2.0 these become 40 and 20
        // pixels.
        var sideMargin = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        var topMargin = (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

        // A single LayoutParams instance is shared by every field.
        var params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(sideMargin, topMargin, sideMargin, 0);

        for (var item : state.items) {
            var editText = new EditText(context);
            editText.setLayoutParams(params);
            editText.setHint(item.label);
            if (item.value != null)
                editText.setText(item.value);
            layout.addView(editText);
            item.editor = editText;
        }

        builder.setView(layout);
        // The watchers below reach the positive button through the shown dialog, so they are
        // attached only after showDialog.
        var dialog = showDialog(builder);

        // Add validation hooks.
        //
        for (var item : state.items) {
            var editText = item.editor;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override
                public void afterTextChanged(Editable s) {
                    var system = getHost().getDatabase();
                    var text = editText.getText().toString().trim();
                    // A null result means the text is accepted; a message is shown on the field
                    // and disables the positive button. Only the field being edited is checked, so
                    // the button reflects the last-edited field.
                    var error = TermChecker.findSyntaxError(system, text);
                    editText.setError(error);
                    var button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // getButton gives null when the dialog has no positive button.
                    if (button != null)
                        button.setEnabled(error == null);
                }
            });
        }
    }

    // Sound actions are accepted but currently ignored.
    //
    private void playSound(JSONObject action) {
    }

    // Shows a center-aligned toast.
    //
    private void showToast(JSONObject action) {
        var message = JsonUtils.optString(action, "data");
        if (message == null)
            return;

        var type = JsonUtils.optNestedString(action, "options", "duration");
        int duration;
        // A missing or "short" duration gives the short toast, "long" the long one, and any other
        // value shows no toast.
        if (type == null || type.equals("short")) {
            duration = Toast.LENGTH_SHORT;
        } else if (type.equals("long")) {
            duration = Toast.LENGTH_LONG;
        } else {
            return;
        }
        var toast = Toast.makeText(context, message, duration);
        toast.setGravity(Gravity.CENTER, 0,0);
        toast.show();
    }

    // Constructs the return value format according to the clicked button.
    //
    private void sendResult(String kind) {
        // value stays null for negative and cancel, and for a message dialog, which records
        // nothing.
        String value = null;
        if (kind.equals("positive") || kind.equals("neutral")) {
            // Checked in this order; since each dialog fills only its own field, at most one
            // branch applies.
            if (state.simpleChoice != null) {
                value = state.simpleChoice.toString();
            } else if (state.singleChoice != null) {
                value = state.singleChoice.toString();
            } else if (state.checked != null) {
                // e.g. checked {true,false,true} gives the list "0","2", which bracketJoinChars
                // turns into the value.
                var list = new ArrayList<String>();
                for (var i = 0; i < state.checked.length; i++)
                    if (state.checked[i])
                        list.add(String.valueOf(i));
                value = StringQuotes.bracketJoinChars(list);
            } else if (state.items != null) {
                // Each field is parsed in a system created just for this reply and destroyed after
                // the loop, not in the host database used by onMessage.
                var system = AppComponents.createSystem();
                var list = new ArrayList<String>();
                for (var item : state.items) {
                    var text = item.editor.getText().toString().trim();
                    var term = system.newTerm(text, 128);
                    list.add(term.getText(17));
                }
                system.destroy();
                value = StringQuotes.bracketJoinChars(list);
            }
        }
        String result;
        // e.g. kind "cancel" gives "{[click=cancel]}", and a tapped third item gives
        // "{[click=positive,value=2]}".
        if (value == null) {
            result = String.format("{[" +
                "click=%s]}", kind);
        } else {
            result = String.format("{[" +
                "click=%s," +
                "value=%s]}", kind, value);
        }
        // Takes the same path as replies from elsewhere: written as a clause, then the waiting
        // engine is resumed.
        onOutput(result);
        // The next alert creates fresh state through resetState.
        state = null;
    }

    // Creates a new DialogState object.
    //
    private void resetState() {
        state = new DialogState();
    }

    // Creates or initializes an AlertDialog.Builder.
    //
    private AlertDialog.Builder buildDialog(JSONObject action) {
        // Built on the context given to setContext.
        var builder = new AlertDialog.Builder(context);

        var title = JsonUtils.optNestedString(action, "options", "title");
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);

        var positive = JsonUtils.optNestedString(action, "options", "positive");
        if (!TextUtils.isEmpty(positive))
            builder.setPositiveButton(positive, this::onPositiveClick);

        var negative = JsonUtils.optNestedString(action, "options", "negative");
        if (!TextUtils.isEmpty(negative))
            builder.setNegativeButton(negative, this::onNegativeClick);

        var neutral = JsonUtils.optNestedString(action, "options", "neutral");
        if (!TextUtils.isEmpty(neutral))
            builder.setNeutralButton(neutral, this::onNeutralClick);

        // A dialog with a positive button cannot be cancelled by back or an outside touch; without
        // one, such a cancel is reported as "cancel".
        var outsideCancel = TextUtils.isEmpty(positive);
        builder.setCancelable(outsideCancel);
        builder.setOnCancelListener(this::onCancelClick);
        return builder;
    }

    // Shows an AlertDialog created by builder.
    //
    private AlertDialog showDialog(AlertDialog.Builder builder) {
        var dialog = builder.create();
        dialog.show();
        return dialog;
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        sendResult("positive");
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        sendResult("negative");
    }

    private void onNeutralClick(DialogInterface dialog, int which) {
        sendResult("neutral");
    }

    private void onCancelClick(DialogInterface dialog) {
        sendResult("cancel");
    }
}
