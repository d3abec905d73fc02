/*
 * Keeps text changes in arrival order and merges each new change into the last queued one when
 * both have the same type and touch end to end; poll returns the oldest change and removes it from
 * the list.
 */
package org.rennoro.xp.source;

import java.util.ArrayList;
import java.util.List;

class ChangeBuffer {
    private final List<TextChange> changes = new ArrayList<>();


    public void add(TextChange ch) {
        TextChange previous = peekLast();
        boolean merged = false;
        if (previous != null) {
            if (previous.getType().equals(ch.getType())) {
                if (previous.getType().equals(
                        "__insert")) {
                    // end() returns the length, so this is the offset just past the last insert:
                    // an insert at 10 of length 3 takes in a following insert at 13, as when
                    // typing forward.
                    if (previous.start() + previous.end() == ch.start()) {
                        merged = true;
                        previous.mergeWith(ch);
                    }
                } else if (previous.getType().equals("__remove")) {
                    // A removal merges only when it ends where the previous one began, as with
                    // repeated backspace: removing 1 char at 9 after 1 char at 10 leaves one
                    // change at 9 of length 2.
                    if (ch.start() + ch.end() == previous.start()) {
                        merged = true;
                        previous.mergeWith(ch);
                    }
                }
            }
        }
        if (!merged) {
            changes.add(ch);
        }
    }

    public TextChange poll() {
        if (changes.size() == 0) {
            return null;
        } else {
            TextChange r = changes.get(0);
            changes.remove(0);
            return r;
        }
    }

    private TextChange peekLast() {
        return changes.size() == 0 ? null : changes.get(changes.size() - 1);
    }

}
