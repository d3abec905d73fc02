/*
 * Answers the Files query with the quoted, joined absolute paths of the files given by the context
 * or, failing that, derived from the current editable tab.
 */
package app.query;

import java.io.File;

import app.build.SourceFiles;
import app.config.ConfigTable;
import app.config.ProgramConfig;
import app.prolog.StringQuotes;
import adapt.Adaptable;
import org.rennoro.ui.LaunchSpec;

public class FilesInfo implements InfoProvider {

  @Override
  public String evaluate(Adaptable context) {
    File[] files = context.getAdapter(File[].class);
    if (files == null) {
      files = currentFiles();
    }
    if (files != null) {
      String[] names = new String[files.length];
      for (int i = 0; i < files.length; i++) {
        names[i] = files[i].getAbsolutePath();
      }
      return StringQuotes.quoteAndJoin(names);
    }
    return null;
  }
  
  private static File[] currentFiles() {
    LaunchSpec spec = SelectionInfo.currentEditableTab();
    if (spec == null) return null;
    String fileName = spec.getDescriptor().getSummary();
    ProgramConfig[] configs = ConfigTable.findEnabled(fileName);
    // Exactly one enabled config for the open file means its whole build order is used; with none
    // or several, only the open file itself is listed.
    if (configs.length == 1) {
      ProgramConfig config = configs[0];
      return SourceFiles.listBuildOrder(config.getSummary()).toArray(new File[0]);
    }
    return new File[] { new File(fileName) };
  }
}
