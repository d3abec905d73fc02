/*
 * Adapts a SourceEditor to the Solver interface. execute does nothing and returns 0, the layout is
 * the source view, and the status icon is taken from the color icon array by the highest
 * annotation severity in the text. When the text has no annotation spans, 0 is returned instead of
 * an icon.
 */
package org.rennoro.xp.source;

import org.rennoro.xp.R;

import app.problems.ProblemIcons;

import org.rennoro.ui.Solver;

public class SourceViewPanel implements Solver {

    private final SourceEditor editor;

    public SourceViewPanel(SourceEditor editor) {
        this.editor = editor;
    }

    public SourceEditor getEditor() { return editor; }

    @Override public int execute(String... args) { return 0; }

    @Override public int getLayoutResource() { return R.layout.source_view; }

    @Override public int getStatusIcon() {
        int severity = editor.getMaxLevel();
        return (severity < 0) ? 0 : ProblemIcons.severityIconsColor[severity];
    }

    @Override public void stop() {}
}
