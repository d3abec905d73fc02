/*
 * Answers the File query with a quoted file name taken from the context or else the current
 * editable tab.
 */
package app.query;

import org.rennoro.ui.LaunchSpec;

import adapt.Adaptable;

public class FileInfo implements InfoProvider {
  
  private static String currentFileName() {
    LaunchSpec current = SelectionInfo.currentEditableTab();
    if (current == null) return null;
    return current.getDescriptor().getSummary();
  }

  @Override
  public String evaluate(Adaptable context) {
    String filename = context.getAdapter(String.class);
    if (filename == null) {
      filename = currentFileName();
    }
    // Quotes are doubled, so it's becomes 'it''s'; null if no name was found.
    return (filename != null) ? String.format("'%1$s'", filename.replace("'", "''")) : null;
  }

}
