/*
 * Collects the replace ops carried by diagnostics that arrive during a solver run, filed by target
 * file, and applies this editor's share once the run detaches. Diagnostics come in through
 * getDiagnosticSink. onDetached then posts a step that shows an indeterminate dialog, and after a
 * delay that grows with the op count, applyPending edits the buffer under the editor lock as one
 * undo group. The ops for other files stay in the map.
 */
package org.rennoro.xp.source;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.common.IndeterminateDialogFragment;
import app.debug.ui.LaunchCallback;

import app.diagnostic.Diagnostic;
import app.diagnostic.DiagnosticSink;
import app.diagnostic.FileNameEntry;
import app.diagnostic.ReplaceEntry;

import org.rennoro.ui.Solver;

public class ReconcileHandler implements LaunchCallback {

    // Uses source editor to apply changes.
    //
    private final Handler handler = new Handler();
    private final Context context;
    private final SourceEditor editor;
    /**
     * Maps each file path to its replace ops in arrival order. Only the editor's own entry is ever
     * removed.
     */
    private final Map<String, List<ReplaceEntry>> pendingReplacements = new HashMap<>();

    /**
     * Starts as the editor's path and changes only when a diagnostic names a file. It is not reset
     * between runs.
     */
    private String currentFileName;

    private static final String TAG = SourceView.class.getSimpleName();

    public ReconcileHandler(Context context, SourceEditor editor) {
        this.context = context;
        this.editor = editor;
        currentFileName = editor.getFilePath();
    }

    @Override public DiagnosticSink getDiagnosticSink() {
        // Every diagnostic is collected as it arrives.
        return diagnostic -> ReconcileHandler.this.collectReplacement(diagnostic);
    }

    private void collectReplacement(Diagnostic diagnostic) {
        // A file_name attribute redirects the following replace ops to that file. Before any such one
        // it is the editor's path.
        FileNameEntry fileName = (FileNameEntry) diagnostic.getAttribute("file_name/1");
        if (fileName != null)
            currentFileName = fileName.getValue();

        ReplaceEntry op = (ReplaceEntry) diagnostic.getAttribute("replace/3");
        // Diagnostics without a replace/3 attribute only move currentFileName.
        if (op != null) {
            List<ReplaceEntry> frags = pendingReplacements.get(currentFileName);
            if (frags == null) {
                frags = new LinkedList<>();
                pendingReplacements.put(currentFileName, frags);
            }
            frags.add(op);
        }
    }

    @Override public void onAttached(Solver solver) {}

    // Schedules replacement updates after a delay.
    //
    @Override public void onDetached(Solver solver) {
        int num = 0;
        for (List<ReplaceEntry> replacements: pendingReplacements.values())
            num += replacements.size();

        // The delay is 5 ms per op, but never less than 200 ms. For example, 10 ops wait 200 ms
        // and 100 ops wait 500 ms.
        int delay = Math.max(num * 5, 200);
        handler.post(() -> ReconcileHandler.this.schedulePending(delay));
    }

    private void schedulePending(int delay) {
        final IndeterminateDialogFragment dialog = new IndeterminateDialogFragment();
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), TAG);
        handler.postDelayed(() -> applyPending(dialog), delay);
    }

    private void applyPending(IndeterminateDialogFragment dialog) {
        synchronized (editor.getLock()) {

            // Only the ops for this editor's file apply to its buffer.
            List<ReplaceEntry> frags = pendingReplacements.remove(editor.getFilePath());
            if (frags != null) {
                // Ops are sorted by their original offsets so that the running shift in offset
                // stays correct. Each op's offset refers to the text before any op applied.
                Collections.sort(frags, (o1, o2) -> Integer.compare(o1.getOffset(), o2.getOffset()));

                int offset = 0;
                // The ops form one undo group.
                editor.beginEdit(1);
                for (ReplaceEntry frag: frags) {
                    int start = frag.getOffset() + offset;
                    int end = start + frag.getLength();
                    editor.replaceRange(start, end, frag.getText());

                    // Each op shifts later ones by its text length minus its replaced length. For
                    // example, ops (10, length 2, "abc") and (20, length 0, "x") replace [10,12),
                    // giving a shift of 1, and then insert at 21.
                    offset += frag.getText().length() - frag.getLength();
                }
                // Closes the undo group and notifies presenters of the range the replaceRange
                // calls widened.
                editor.endBatch();
            }

        }
        // The dialog is dismissed after the lock is released, even when no op applied to this
        // file.
        dialog.dismiss();
    }

    @Override public void onFailed(int exitCode) {}

    @Override public <T> T getAdapter(Class<T> type) {
        // A Context request is answered with the handler's context, and every other type is
        // delegated to the editor.
        if (type.equals(Context.class))
            return (T) context;
        return editor.getAdapter(type);
    }
}
