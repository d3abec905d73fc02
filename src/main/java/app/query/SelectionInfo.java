/*
 * Finds the current tab, the editable tab and the editor selection for the other query providers,
 * and answers the Selection query. A selection from the context, or else the current editor
 * selection, is rendered as a text_selection term or through its own toString.
 */
package app.query;

import android.annotation.SuppressLint;

import org.rennoro.ui.LaunchSpec;
import org.rennoro.xp.source.FileSource;
import org.rennoro.xp.source.SourceEditor;
import org.rennoro.xp.source.SourceViewPanel;

import app.debug.ui.ProcessRegistry;
import adapt.Adaptable;
import selection.DescribedSelection;
import selection.SelectionEvent;
import selection.SimpleTextSelection;
import selection.TextSelection;
import settings.AppSettings;

/**
 * Gets the current selection and returns its string description.
 */
public class SelectionInfo implements InfoProvider {

  public static TextSelection currentSelection() {

    LaunchSpec current = currentEditableTab();
    if (current == null) return null;

    SourceViewPanel viewPanel = (SourceViewPanel)current.getSolver();
    SourceEditor editor = viewPanel.getEditor();
    int start = editor.getSelectionStart();
    int length = editor.getSelectionEnd() - start;

    return new SimpleTextSelection(current.getDescriptor().getSummary(),
                                      start, length);
  }

  public static LaunchSpec currentTab() {
    ProcessRegistry pr = ProcessRegistry.getInstance();
    // The current tab is the process at the last process index stored in settings.
    return pr.getProcessAt(AppSettings.getInstance().getLastProcessIndex());
  }

  public static LaunchSpec currentEditableTab() {
    LaunchSpec current = currentTab();
    if (current == null) return null;
    // Only tabs whose descriptor is a FileSource count as editable; any other tab gives null.
    if (!(current.getDescriptor() instanceof FileSource)) return null;
    return current;
  }

  @Override
  @SuppressLint("DefaultLocale")
  public String evaluate(Adaptable context)  {
    SelectionEvent event = context.getAdapter(SelectionEvent.class);
    if (event == null) {
      event = currentSelection();
    }
    if (event instanceof TextSelection) {
      TextSelection selection = (TextSelection)event;
      // Offset and length are printed, not start and end: 5 characters at offset 10 in a'b.pl give
      // text_selection('a''b.pl',10-5).
      return String.format("text_selection('%1$s',%2$d-%3$d)",
                           selection.getFileName().replace("'", "''"),
                           selection.getOffset(),
                           selection.getLength());
    } else if (event instanceof DescribedSelection) {
      return event.toString();
    }
    // Other event kinds yield null.
    return null;
  }

}
