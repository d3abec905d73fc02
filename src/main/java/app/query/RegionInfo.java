/*
 * Answers the Region query as start-end text for a range from the context or the current editor
 * selection.
 */
package app.query;

import java.text.MessageFormat;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.xp.source.SimpleTextRange;
import org.rennoro.xp.source.SourceEditor;
import org.rennoro.xp.source.SourceViewPanel;
import org.rennoro.xp.source.TextRange;

import adapt.Adaptable;

public class RegionInfo implements InfoProvider {
  
  private static TextRange currentRegion() {
    LaunchSpec current = SelectionInfo.currentEditableTab();
    if (current == null) return null;
    // The editable tab's solver is cast to SourceViewPanel, and the selection becomes a range of
    // start and length.
    SourceViewPanel viewPanel = (SourceViewPanel)current.getSolver();
    SourceEditor editor = viewPanel.getEditor();
    int start = editor.getSelectionStart();
    int length = editor.getSelectionEnd() - start;
    return new SimpleTextRange(start, length);
  }

  @Override
  public String evaluate(Adaptable context) {
    TextRange range = context.getAdapter(TextRange.class);
    if (range == null) {
      range = currentRegion();
    }
    // The ints are turned into strings first so MessageFormat does not group digits, which would
    // print 1234 as 1,234.
    return range != null ? MessageFormat.format("{0}-{1}",
        Integer.toString(range.start()),
        Integer.toString(range.end())) :
        null;
  }

}
