/*
 * Keeps a linear list of edit steps and a cursor that splits the steps already applied from the
 * ones that can be redone. Undo moves the cursor back and returns that step's inverse
 * replacements, and redo moves it forward and returns the step's forward replacements. Recording a
 * new edit first drops every step at or past the cursor, so a redo branch is lost once new text
 * arrives. In mode 0, runs of single typed characters or single backspaces merge into one step. In
 * mode 1, edits go into the group pushed by begin(1), and in mode 2 they are ignored.
 */
package org.rennoro.xp.source;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Records source edit history for undo and redo operations.
 */
public class EditHistory {

    /**
     * A step supplies two sets of replacements: one that re-applies the change and one that
     * reverses it.
     */
    private interface EditStep {
        TextReplacement[] redoReplacements();

        TextReplacement[] undoReplacements();
    }

    private static class TextEdit implements EditStep {
        /**
         * The offset, removed and inserted fields are not final because record() grows the last
         * step in place when it merges typing or backspacing into it.
         */
        private int offset;
        private CharSequence removed;
        private CharSequence inserted;
        /**
         * Set to 1 for a single typed character, -1 for a single deleted character and 0
         * otherwise. Only steps with the same sign merge.
         */
        private final int direction;

        public TextEdit(TextSnippet edit, int direction) {
            offset = edit.getStart();
            removed = edit.getRemoved();
            inserted = edit.getInserted();
            this.direction = direction;
        }

        @Override public TextReplacement[] redoReplacements() {
            TextReplacement replacement;
            int start = offset;
            // Redo puts the inserted text back over the span the removed text occupied. For
            // example, offset 10, removed "ab" and inserted "xyz" replaces [10,12) with "xyz".
            int end = start + removed.length();
            replacement = new TextReplacement(start, end, inserted);

            return new TextReplacement[] { replacement };
        }

        @Override public TextReplacement[] undoReplacements() {
            TextReplacement replacement;
            int start = offset;
            // Undo puts the removed text back over the span the inserted text now occupies. With
            // the same example, it replaces [10,13) with "ab".
            int end = start + inserted.length();
            replacement = new TextReplacement(start, end, removed);

            return new TextReplacement[] { replacement };
        }
    }

    private static class EditGroup implements EditStep {
        private final LinkedList<EditStep> edits = new LinkedList<EditStep>();

        public void add(EditStep edit) { edits.add(edit); }

        @Override public TextReplacement[] redoReplacements() {
            List<TextReplacement> replacements = new LinkedList<TextReplacement>();
            for (EditStep edit: edits)
                replacements.addAll(Arrays.asList(edit.redoReplacements()));
            return replacements.toArray(new TextReplacement[0]);
        }

        @Override public TextReplacement[] undoReplacements() {
            List<TextReplacement> replacements = new LinkedList<TextReplacement>();
            // Undo walks the group from last to first. Each later edit's offsets assume the
            // earlier ones were applied, so reversing the later edits first restores the text that
            // the earlier offsets refer to.
            for (ListIterator<EditStep> it = edits.listIterator(edits.size()); it.hasPrevious();)
                replacements.addAll(Arrays.asList(it.previous().undoReplacements()));
            return replacements.toArray(new TextReplacement[0]);
        }
    }

    private static final TextReplacement[] EMPTY = new TextReplacement[] {};

    /**
     * Holds the value last passed to begin(). It starts at 0, the mode in which single edits are
     * recorded and merged.
     */
    private int mode;
    private final LinkedList<EditStep> history = new LinkedList<EditStep>();
    /**
     * Counts the applied steps, so steps at index >= cursor can be redone. It stays between 0 and
     * history.size().
     */
    private int cursor;

    private void push(EditStep step) {
        history.add(step);
        cursor++;
    }

    private EditStep takeRedo() {
        // Returns null when nothing is left to redo. The cursor moves only when a step is
        // returned.
        if (cursor >= size()) return null;
        EditStep edit = history.get(cursor);
        cursor += 1;
        return edit;
    }

    private EditStep takeUndo() {
        if (cursor == 0) return null;
        cursor -= 1;
        return history.get(cursor);
    }

    private EditStep peekLast() {
        return (history.size() > 0) ? history.getLast() : null;
    }

    private int size() {
        return history.size();
    }

    /**
     * Records an edit as a text snippet.
     *
     * @param edit the text snippet describing the edit.
     */
    public void record(TextSnippet edit) {
        // mode 2: edits are not recorded
        if (mode == 2)
            return;

        // Drops the redo branch. After this, the last step, if any, is the one just before the
        // cursor, which is the only step a merge can extend. In mode 1 that step is the group
        // pushed by begin(1), which the cast below needs.
        while (size() > cursor)
            history.removeLast();

        // mode 1: edits are added to the open group
        if (mode == 1) {
            ((EditGroup) peekLast()).add(new TextEdit(edit, 0));
        } else {
            TextEdit lastEdit = (peekLast() instanceof TextEdit) ? (TextEdit) peekLast() : null;
            TextEdit textEdit;
            CharSequence inserted = edit.getInserted();
            CharSequence removed = edit.getRemoved();

            // A single typed character other than a newline extends the previous typing run when
            // it lands right after that run's text. For example, with a last step at offset 5 that
            // inserted "ab", a character at 7 matches 5 == 7 - 2, and the inserted text becomes
            // "abc".
            if ((removed.length() == 0) && (inserted.length() == 1) && inserted.charAt(0) != '\n') {
                if ((lastEdit != null) && (lastEdit.direction > 0) &&
                    (lastEdit.offset == edit.getStart() - lastEdit.inserted.length())) {
                    // Merged: nothing is pushed and the cursor does not move, so one undo removes
                    // the whole run.
                    lastEdit.inserted = lastEdit.inserted.toString() + inserted.toString();
                    return;
                }
                textEdit = new TextEdit(edit, 1);
            } else if ((removed.length() == 1) && (inserted.length() == 0) && removed.charAt(0) != '\n') {
                // A single deleted character other than a newline extends the previous backspace
                // run when it lies just before it. For example, a last step at offset 8 that
                // removed "c", followed by a deletion at 7, matches 8 == 7 + 1. The step then
                // starts at 7 and has removed "xc". Forward deletes at the same offset do not
                // match.
                if ((lastEdit != null) && (lastEdit.direction < 0) &&
                    (lastEdit.offset == edit.getStart() + removed.length())) {
                    lastEdit.offset = edit.getStart();
                    lastEdit.removed = removed.toString() + lastEdit.removed.toString();
                    return;
                }
                textEdit = new TextEdit(edit, -1);
            } else {
                // Pastes, multi-character replacements and newlines get direction 0. They never
                // merge and nothing merges into them, so each becomes its own undo step.
                textEdit = new TextEdit(edit, 0);
            }
            push(textEdit);
        }
    }

    /**
     * Reports whether a redo operation is possible.
     *
     * @return true when a redo operation is possible.
     */
    public boolean canRedo() {
        return cursor < size();
    }

    /**
     * Reports whether an undo operation is possible.
     *
     * @return true when an undo operation is possible.
     */
    public boolean canUndo() {
        return cursor > 0;
    }

    /**
     * Clears all recorded edit history.
     */
    public void clear() {
        history.clear();
        cursor = 0;
    }

    public TextReplacement[] redoEdits() {
        EditStep edit = takeRedo();
        // Returns the shared empty array when there is nothing to redo, so callers can loop
        // without a null check.
        return (edit == null) ? EMPTY : edit.redoReplacements();
    }

    public TextReplacement[] undoEdits() {
        EditStep edit = takeUndo();
        return (edit == null) ? EMPTY : edit.undoReplacements();
    }

    // mode 0: single edits, 1: group following edits, 2: do not record
    public void begin(int mode) {
        this.mode = mode;
        // begin(1) drops the redo branch and pushes an empty group that later record() calls fill.
        // The cursor then already covers the group.
        if (mode == 1) {
            while (size() > cursor) {
                history.removeLast();
            }
            push(new EditGroup());
        } else {
            EditStep lastStep = peekLast();
            // Any other mode removes a group left empty by a batch that recorded nothing, so that
            // undo never spends a step on a no-op. The cursor decrement relies on that group
            // sitting just before the cursor.
            if ((lastStep instanceof EditGroup) && ((EditGroup) lastStep).edits.isEmpty()) {
                history.removeLast();
                cursor--;
            }
        }
    }
}
