/*
 * Edits one run configuration held in the fragment's argument Bundle. onCreateView binds the
 * fields and attaches live validators, onStart copies the argument values into them, and
 * buildConfigBundle reads them back into a new Bundle under the same keys, so hasUnsavedChanges
 * can compare the two. Paired min/max size fields check against each other through RangeValidator.
 * The location field's end icon opens a document picker whose result arrives through
 * onActivityResult. The view must exist before onStart or buildConfigBundle run, since both use
 * the fields that onCreateView assigns.
 */
package app.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.util.Objects;
import java.util.Set;

import org.rennoro.xp.R;

import settings.AppSettings;

import app.prolog.TermChecker;

import app.common.NumberValidator;
import app.common.TintUtils;
import app.common.UriHelper;

public class RunConfigFragment extends Fragment {

    private EditText nameEditText;
    private EditText locationEditText;
    private EditText goalEditText;
    private EditText programArgumentsEditText;
    private EditText workingDirectoryEditText;
    private EditText initialCapacityEditText;
    private EditText loadFactorEditText;
    private EditText heapMinSizeEditText;
    private EditText heapMaxSizeEditText;
    private EditText stackMinSizeEditText;
    private EditText stackMaxSizeEditText;
    private EditText trailMinSizeEditText;
    private EditText trailMaxSizeEditText;
    private EditText heapGcMarginEditText;
    private AutoCompleteTextView categoryAutoCompleteText;
    private EditText contextEditText;
    private Spinner terminalSpinner;

    /**
     * Maps a stored terminal name to its spinner position by linear search; an unknown or null
     * name falls back to position 0, so a type absent from the array selects the first entry.
     */
    private static int indexOfTerminal(String type) {
        String[] terminalTypes = ProgramConfig.getTerminalTypes();
        for (int i = 0; i < terminalTypes.length; i++) {
            if (terminalTypes[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Inverse of indexOfTerminal; the position must lie within the terminal type array, otherwise
     * the array access throws.
     */
    private static String terminalAt(int position) {
        return ProgramConfig.getTerminalTypes()[position];
    }

    /**
     * Copies each editable key from the arguments into the fields; Bundle.getInt yields 0 for
     * absent keys, so a missing number shows as "0".
     */
    private void populateFields(Bundle configuration) {
        nameEditText.setText(configuration.getString("name"));
        locationEditText.setText(configuration.getString("location"));
        goalEditText.setText(configuration.getString("goal"));
        programArgumentsEditText.setText(configuration.getString("program_arguments"));
        workingDirectoryEditText.setText(configuration.getString("working_directory"));
        initialCapacityEditText.setText(String.valueOf(configuration.getInt("initial_capacity")));
        loadFactorEditText.setText(String.valueOf(configuration.getInt("load_factor")));
        heapMinSizeEditText.setText(String.valueOf(configuration.getInt("heap_min_size")));
        // A maximum of 0 leaves the field as inflated instead of showing "0", and saveFields reads
        // a blank field back as 0, so the value survives a round trip.
        if (configuration.getInt("heap_max_size") != 0) {
            heapMaxSizeEditText.setText(String.valueOf(configuration.getInt("heap_max_size")));
        }
        stackMinSizeEditText.setText(String.valueOf(configuration.getInt("stack_min_size")));
        if (configuration.getInt("stack_max_size") != 0) {
            stackMaxSizeEditText.setText(String.valueOf(configuration.getInt("stack_max_size")));
        }
        trailMinSizeEditText.setText(String.valueOf(configuration.getInt("trail_min_size")));
        if (configuration.getInt("trail_max_size") != 0) {
            trailMaxSizeEditText.setText(String.valueOf(configuration.getInt("trail_max_size")));
        }
        heapGcMarginEditText.setText(String.valueOf(configuration.getInt("heap_gc_margin")));
        categoryAutoCompleteText.setText(configuration.getString("category"));
        contextEditText.setText(configuration.getString("context"));
        terminalSpinner.setSelection(indexOfTerminal(configuration.getString("terminal")));
    }

    private void setLocation(String location) {
        locationEditText.setText(location);
    }

    /**
     * Resolves the picked document to a file path; when UriHelper returns null the location stays
     * unchanged.
     */
    private void handleFileResult(Intent data) {
        final String path = UriHelper.getPath(getActivity(), data.getData());
        if (path != null) {
            // Posting defers the update to the view's message queue, so it runs after the result
            // callback has returned.
            locationEditText.post(() -> setLocation(path));
        }
    }

    /**
     * Writes the trimmed text of each field under the same keys that populateFields reads, so an
     * untouched form rebuilds the argument values.
     */
    private void saveFields(Bundle configuration) {
        configuration.putString("name", readText(nameEditText));
        configuration.putString("location", readText(locationEditText));
        configuration.putString("goal", readText(goalEditText));
        configuration.putString("program_arguments", readText(programArgumentsEditText));
        configuration.putString("working_directory", readText(workingDirectoryEditText));
        configuration.putInt("initial_capacity", readInt(initialCapacityEditText));
        configuration.putInt("load_factor", readInt(loadFactorEditText));
        configuration.putInt("heap_min_size", readInt(heapMinSizeEditText));
        // Blank or non-numeric text is stored as 0 through readInt.
        configuration.putInt("heap_max_size", readInt(heapMaxSizeEditText));
        configuration.putInt("stack_min_size", readInt(stackMinSizeEditText));
        configuration.putInt("stack_max_size", readInt(stackMaxSizeEditText));
        configuration.putInt("trail_min_size", readInt(trailMinSizeEditText));
        configuration.putInt("trail_max_size", readInt(trailMaxSizeEditText));
        configuration.putInt("heap_gc_margin", readInt(heapGcMarginEditText));
        configuration.putString("category", readText(categoryAutoCompleteText));
        configuration.putString("context", readText(contextEditText));
        // The selected position is turned back into the terminal name, the reverse of what
        // populateFields did with indexOfTerminal.
        configuration.putString("terminal", terminalAt(terminalSpinner.getSelectedItemPosition()));
    }

    /**
     * Key sets are compared one way: b must hold no key that a lacks, then each key of a is
     * compared with Objects.equals. A key present only in a compares its value against null, so a
     * holding "x"=5 while b lacks "x" gives false.
     */
    private static boolean bundlesEqual(Bundle a, Bundle b) {
        Set<String> keys = a.keySet();
        if (!keys.containsAll(b.keySet()))
            return false;

        for (String key : keys) {
            if (!Objects.equals(a.get(key), b.get(key))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty, non-numeric or out-of-int-range text, such as "99999999999", throws
     * NumberFormatException and yields 0.
     */
    private static int readInt(EditText editText) {
        int result = 0;
        try {
            result = Integer.parseInt(readText(editText));
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    /**
     * Same as readInt, but unparseable text yields fallback instead of 0.
     */
    private static int readIntOr(EditText editText, int fallback) {
        int result = fallback;
        try {
            result = Integer.parseInt(readText(editText));
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }

    private static String readText(EditText editText) {
        return editText.getText().toString().trim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without an Intent are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // Matches the request code that the location field's browse icon passes to
                // startActivityForResult.
                case 1536:
                    handleFileResult(data);
                    break;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View editView = inflater.inflate(R.layout.run_config_detail, container, false);

        nameEditText = editView.findViewById(R.id.name_edit_text);
        locationEditText = editView.findViewById(R.id.location_edit_text);
        Drawable searchIcon = TintUtils.tintDrawableWithAttr(getContext(), R.drawable.search, android.R.attr.textColorSecondary);
        // The icon goes in the end slot of the relative drawables (start, top, end, bottom).
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(locationEditText, null, null, searchIcon, null);
        locationEditText.setOnTouchListener(new TintUtils.DrawableTouchListener() {
            @Override
            protected void onDrawableClicked(View v, int drawableIndex) {
                // Use the Storage Access Framework to let the user browse for a file
                Intent browse = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                browse.addCategory(Intent.CATEGORY_OPENABLE);
                // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams,
                // and the wildcard admits any MIME type.
                browse.setType("*/*");
                startActivityForResult(browse, 1536);
            }
        });
        goalEditText = editView.findViewById(R.id.goal_edit_text);
        goalEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                goalEditText.setError(TermChecker.getGoalError(s.toString()));
            }
        });
        programArgumentsEditText = editView.findViewById(R.id.program_arguments_edit_text);
        workingDirectoryEditText = editView.findViewById(R.id.working_directory_edit_text);
        initialCapacityEditText = editView.findViewById(R.id.initial_capacity_edit_text);
        // These two fields have fixed bounds, 8 to 20 and 50 to 100, with no partner field.
        initialCapacityEditText.addTextChangedListener(new RangeValidator(initialCapacityEditText, 8, 20));
        loadFactorEditText = editView.findViewById(R.id.load_factor_edit_text);
        loadFactorEditText.addTextChangedListener(new RangeValidator(loadFactorEditText, 50, 100));
        heapMinSizeEditText = editView.findViewById(R.id.heap_min_size_edit_text);
        // The max field is looked up before either listener is built, because each validator
        // captures the partner field's reference when it is constructed.
        heapMaxSizeEditText = editView.findViewById(R.id.heap_max_size_edit_text);
        // The minimum field takes its upper bound from the current max field text, falling back to
        // the max-of-min constant when that text is not a number.
        heapMinSizeEditText.addTextChangedListener(
                new RangeValidator(heapMinSizeEditText, 4, ProgramConfig.MAX_HEAP_MIN_SIZE, null, heapMaxSizeEditText, false));
        // The maximum field takes its lower bound from the min field text, or 4 when that is not a
        // number, and is not checked while blank, matching populateFields, which leaves a 0
        // maximum blank.
        heapMaxSizeEditText.addTextChangedListener(
                new RangeValidator(heapMaxSizeEditText, 4, ProgramConfig.MAX_HEAP_MAX_SIZE, heapMinSizeEditText, null, true));
        // The stack and trail pairs are wired the same way as the heap pair.
        stackMinSizeEditText = editView.findViewById(R.id.stack_min_size_edit_text);
        stackMaxSizeEditText = editView.findViewById(R.id.stack_max_size_edit_text);
        stackMinSizeEditText.addTextChangedListener(
                new RangeValidator(stackMinSizeEditText, 4, ProgramConfig.MAX_STACK_MIN_SIZE, null, stackMaxSizeEditText, false));
        stackMaxSizeEditText.addTextChangedListener(
                new RangeValidator(stackMaxSizeEditText, 4, ProgramConfig.MAX_STACK_MAX_SIZE, stackMinSizeEditText, null, true));
        trailMinSizeEditText = editView.findViewById(R.id.trail_min_size_edit_text);
        trailMaxSizeEditText = editView.findViewById(R.id.trail_max_size_edit_text);
        trailMinSizeEditText.addTextChangedListener(
                new RangeValidator(trailMinSizeEditText, 4, ProgramConfig.MAX_TRAIL_MIN_SIZE, null, trailMaxSizeEditText, false));
        trailMaxSizeEditText.addTextChangedListener(
                new RangeValidator(trailMaxSizeEditText, 4, ProgramConfig.MAX_TRAIL_MAX_SIZE, trailMinSizeEditText, null, true));
        heapGcMarginEditText = editView.findViewById(R.id.heap_gc_margin_edit_text);
        heapGcMarginEditText.addTextChangedListener(new RangeValidator(heapGcMarginEditText, 4, ProgramConfig.MAX_HEAP_GC_MARGIN));
        categoryAutoCompleteText = editView.findViewById(R.id.category_auto_complete);
        final String[] categoryNames = ProgramConfig.getCategoryNames();
        final ArrayAdapter<String> categoryAdapter =
                new ArrayAdapter<>(Objects.requireNonNull(requireActivity()), android.R.layout.simple_dropdown_item_1line, categoryNames);
        categoryAutoCompleteText.setAdapter(categoryAdapter);
        // This watcher reads contextEditText when it fires, and that field is assigned further
        // down, so no text may be set on the category field before then. It also fires when
        // populateFields loads the stored category, so the icon and the context field's state
        // follow loaded values as well as edits.
        categoryAutoCompleteText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                final String category = s.toString();
                TintUtils.setStartDrawableTinted(categoryAutoCompleteText,
                        ProgramConfig.getCategoryIcon(category),
                        android.R.attr.textColorSecondary);

                boolean contextEnabled = false;
                if (AppSettings.contextFeatureEnabled) {
                    // The context field is enabled only when the feature flag is on and the text
                    // matches "Tool" or "Repl" exactly, case included.
                    contextEnabled = category.equals("Tool") | category.equals("Repl");
                }
                contextEditText.setEnabled(contextEnabled);
            }
        });
        categoryAutoCompleteText.setOnTouchListener(new TintUtils.DrawableTouchListener() {
            private void setCategory(String[] categoryNames, DialogInterface dialog, int which) {
                categoryAutoCompleteText.setText(categoryNames[which]);
            }

            @Override
            protected void onDrawableClicked(View v, int drawableIndex) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setTitle(R.string.category);
                // Picking an item sets the text, which runs the category watcher above just as
                // typing does.
                builder.setItems(categoryNames, (dialog, which) -> setCategory(categoryNames, dialog, which));
                final AlertDialog categoryDialog = builder.create();
                categoryDialog.show();
            }
        });
        contextEditText = editView.findViewById(R.id.context_edit_text);
        TintUtils.setStartDrawableTinted(contextEditText, R.drawable.pause_circle, android.R.attr.textColorSecondary);
        contextEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The validation result is set as the field's error on every edit.
                contextEditText.setError(ContextSpec.validate(s.toString()));
            }
        });
        terminalSpinner = editView.findViewById(R.id.terminal_spinner);
        // The spinner shows the same getTerminalTypes array that indexOfTerminal and terminalAt
        // index into, so positions and names line up.
        ArrayAdapter<String> terminalAdapter =
                new ArrayAdapter<>(Objects.requireNonNull(requireActivity()), R.layout.simple_terminal_item, R.id.text_view, ProgramConfig.getTerminalTypes());
        terminalSpinner.setAdapter(terminalAdapter);
        terminalSpinner.setPromptId(R.string.terminal);
        return editView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so edits not yet copied into the arguments are overwritten by the
        // argument values each time.
        final Bundle configuration = requireArguments();
        populateFields(configuration);

        // If the name is empty, put the focus on it
        if (TextUtils.isEmpty(nameEditText.getText())) {
            nameEditText.requestFocus();
        }
    }

    /**
     * Builds a fresh Bundle from the fields and copies _id, label and autostart unchanged from the
     * arguments. Because these three are copied, editing the form can never change them; absent
     * ones are written as 0 or null.
     */
    public Bundle buildConfigBundle() {
        Bundle configuration = new Bundle();
        saveFields(configuration);
        Bundle arguments = requireArguments();
        configuration.putLong("_id", arguments.getLong("_id"));
        configuration.putString("label", arguments.getString("label"));
        configuration.putInt("autostart", arguments.getInt("autostart"));
        return configuration;
    }

    /**
     * The arguments must hold every key that the rebuilt bundle writes, or the key-set check in
     * bundlesEqual fails. Any extra argument key holding a non-null value also makes this report
     * changes.
     */
    public boolean hasUnsavedChanges() {
        return !bundlesEqual(requireArguments(), buildConfigBundle());
    }

    /**
     * Lets the anonymous watchers and RangeValidator override afterTextChanged alone.
     */
    private static abstract class SimpleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // intentionally empty
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // intentionally empty
        }
    }

    /**
     * Checks an integer field against a range on each edit and shows NumberValidator's exception
     * message as that field's error. With a minSource or maxSource, the matching bound is read
     * live from that field, using the default when its text is not a number.
     */
    public static class RangeValidator extends SimpleTextWatcher {
        private final EditText errorTarget;
        private final int defaultMin;
        private final int defaultMax;
        private final EditText minSource;
        private final EditText maxSource;
        /**
         * When true, blank text is accepted without any range check; only the max field of each
         * pair passes true.
         */
        private final boolean skipEmpty;

        public RangeValidator(EditText errorTarget, int defaultMin, int defaultMax) {
            this(errorTarget, defaultMin, defaultMax, null, null, false);
        }

        public RangeValidator(EditText errorTarget, int defaultMin, int defaultMax, EditText minSource, EditText maxSource, boolean skipEmpty) {
            this.errorTarget = errorTarget;
            this.defaultMin = defaultMin;
            this.defaultMax = defaultMax;
            this.minSource = minSource;
            this.maxSource = maxSource;
            this.skipEmpty = skipEmpty;
        }

        @Override
        public void afterTextChanged(Editable s) {
            final String text = s.toString().trim();
            if (text.isEmpty() && skipEmpty) {
                return;
            }
            // For example, a heap min field reading "16" makes a heap max entry of "8" be checked
            // with 16 as its lower bound.
            final int min = minSource == null ? defaultMin : readIntOr(minSource, defaultMin);
            final int max = maxSource == null ? defaultMax : readIntOr(maxSource, defaultMax);
            try {
                // An error is set only when checkRange throws; every exception type is caught and
                // its message is shown.
                NumberValidator.checkRange(text, min, max);
            } catch (Exception e) {
                errorTarget.setError(e.getMessage());
            }
        }
    }
}
