package app.build;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.debug.ui.ProcessRegistry;

import org.rennoro.ui.LaunchSpec;

import org.rennoro.xp.source.FileSource;
import org.rennoro.xp.source.SourceViewPanel;

import app.common.PathUtils;
import app.config.ConfigTable;

public class SourceFiles {

  /**
   * Returns a list of all compiled files 
   * for the specified build directory.
   */
  public static List<String> findCompiledFiles(
      String dir) {
    // Returns only the ql outputs that exist, in build order.
    var compiled = new LinkedList<String>();
    var listed = listBuildOrder(dir);
    Iterator<File> iterator = listed.iterator();
    while (iterator.hasNext()) {
      File f = iterator.next();
      String source = f.getAbsolutePath();
      String path = PathUtils.
        replaceExtension(source, "ql");
      File file = new File(path);
      if (file.exists()) {
        compiled.add(path);
      }
    }
    return compiled;
  }

  /**
   * Removes all files from the specified 
   * list that are already up to date.
   * @param files the files to check
   */
  public static void removeUpToDate(List<File> files) {
    // Sources with unsaved edits in an editor are always rebuilt, whatever their timestamps. Their keys
    // are matched against absolute paths.
    var modified = new HashSet<String>();
    var registry = ProcessRegistry.getInstance();
    registry.findMatching(FileSource.class, 
      spec -> addIfModified(modified, spec));

    Iterator<File> iter = files.iterator();
    while (iter.hasNext()) {
      File file = iter.next();
      String absolutePath = file.getAbsolutePath();
      if (modified.contains(absolutePath)) 
        continue;
      String path = PathUtils.
        replaceExtension(
          absolutePath, "ql");
      var qlFile = new File(path);
      // Equal timestamps count as up to date.
      if (qlFile.exists() && qlFile.lastModified() >= file.lastModified()) {
        iter.remove();
      }
    }
  }

  private static boolean addIfModified(
      Set<String> modified, LaunchSpec spec) {
    var solver = spec.getSolver();
    var editor = 
      ((SourceViewPanel) solver).getEditor();
    if (editor.isModified())
      modified.add(spec.getDescriptor().getKey());
    return false;
  }

  /**
   * Lists all files under the specified
   * directory with known extensions.
   * @param dir the directory to traverse
   */
  public static List<File> listSourceFiles(String dir) {
    Map<String, String> tags = 
      ConfigTable.getInstance().getTags();
    List<File> source = new LinkedList<>();
    PathUtils.forEachFile(new File(dir), 
      file -> addIfKnown(tags, source, file));
    // Sorting by path keeps files with the same directory and base name next to each other.
    // filterLatestVersions relies on this because it compares each file only with the last one it
    // kept.
    Collections.sort(source, File::compareTo);
    return source;
  }

  private static void addIfKnown(Map<String, String> tags, 
      List<File> files, File file) {
    if (tags.containsKey(PathUtils.
        getExtension(file.getName())))
      files.add(file);
  }

  public static List<File> listBuildOrder(String dir) {
    List<File> orig = listSourceFiles(dir);
    // Remove all non-latest files
    // from build order.
    return filterLatestVersions(orig);
  }

  /**
   * Removes all non-latest version files. If 
   * multiple versions are available, the
   * latest version is chosen depending on the
   * configuration's language tags.
   * @param orig the files to filter; this
   * list is emptied
   */
  public static List<File> filterLatestVersions(
      List<File> orig) {
    // Each file is compared only with the last kept file, so the versions of one file must be
    // adjacent in the input. Among same-directory files with equal base names, the one whose
    // extension tag is the highest number is kept, and on a tie the earlier file stays. Example: tags
    // "1" for x and "2" for y keep a.y over a.x.
    Map<String, String> tags = 
      ConfigTable.getInstance().getTags();

    LinkedList<File> kept = new LinkedList<File>();
    Iterator<File> iterator = orig.iterator();
    while (iterator.hasNext()) {
      File f = iterator.next();
      if (!kept.isEmpty()) {
        File latest = kept.getLast();
        File parent = f.getParentFile(); 
        if (parent.equals(latest.getParentFile())) {
          String name = f.getName();
          String latestName = latest.getName();
          String base = PathUtils.removeExtension(name);
          String latestBase = PathUtils.removeExtension(latestName);
          if (base.equals(latestBase)) {
            String ext = PathUtils.getExtension(name);
            String latestExt = PathUtils.getExtension(latestName);
            // Every extension must have a tag, or parseInt throws.
            String tag = tags.get(ext);
            String latestTag = tags.get(latestExt);
            int diff = Integer.compare(Integer.parseInt(tag), Integer.parseInt(latestTag));
            if (diff > 0) {
              kept.removeLast();
              kept.addLast(f);
            }
            // Else: keep latest in list
          } else {
            kept.add(f);
          }
        } else {
          kept.add(f);
        }
      } else {
        kept.add(f);
      }
      // Empties the input list, so callers must use the returned list.
      iterator.remove();
    }
    // The final order is descending by tag. Collections.sort is stable, so files with equal tags
    // keep their path order.
    Collections.sort(kept, (f1, f2) -> {
      String name1 = f1.getName();
      String name2 = f2.getName();
      String ext = PathUtils.getExtension(name1);
      String ext2 = PathUtils.getExtension(name2);
      String p1 = tags.get(ext);
      String p2 = tags.get(ext2);
      int diff = Integer.compare(Integer.parseInt(p2), Integer.parseInt(p1));
      return diff;
    });
    return kept;
  }
}
