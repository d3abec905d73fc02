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
    var l = new LinkedList<String>();
    var listed = listBuildOrder(dir);
    Iterator<File> iterator = listed.iterator();
    while (iterator.hasNext()) {
      File f = iterator.next();
      String a = f.getAbsolutePath();
      String path = PathUtils.
        replaceExtension(a, "ql");
      File file = new File(path);
      if (file.exists()) {
        l.add(path);
      }
    }
    return l;
  }

  /**
   * Removes all files from the specified 
   * list that are already up to date.
   * @param l the files to check
   */
  public static void removeUpToDate(List<File> l) {
    // Sources with unsaved edits in an editor are always rebuilt, whatever their timestamps. Their keys
    // are matched against absolute paths.
    var s = new HashSet<String>();
    var registry = ProcessRegistry.getInstance();
    registry.findMatching(FileSource.class, 
      a -> addIfSourceEnabled(s, a));

    Iterator<File> iter = l.iterator();
    while (iter.hasNext()) {
      File file = iter.next();
      String absolutePath = file.getAbsolutePath();
      if (s.contains(absolutePath)) 
        continue;
      String path = PathUtils.
        replaceExtension(
          absolutePath, "ql");
      var f2 = new File(path);
      // Equal timestamps count as up to date.
      if (f2.exists() && f2.lastModified() >= file.lastModified()) {
        iter.remove();
      }
    }
  }

  private static boolean addIfSourceEnabled(
      Set<String> s, LaunchSpec spec) {
    var program = spec.getSolver();
    var text = 
      ((SourceViewPanel) program).getEditor();
    if (text.isModified())
      s.add(spec.getDescriptor().getKey());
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

  private static void addIfKnown(Map<String, String> l, 
      List<File> orig, File file) {
    if (l.containsKey(PathUtils.
        getExtension(file.getName())))
      orig.add(file);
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
    Map<String, String> l = 
      ConfigTable.getInstance().getTags();

    LinkedList<File> s = new LinkedList<File>();
    Iterator<File> iterator = orig.iterator();
    while (iterator.hasNext()) {
      File f = iterator.next();
      if (!s.isEmpty()) {
        File latest = s.getLast();
        File parent = f.getParentFile(); 
        if (parent.equals(latest.getParentFile())) {
          String g = f.getName();
          String geo = latest.getName();
          String o1 = PathUtils.removeExtension(g);
          String o2 = PathUtils.removeExtension(geo);
          if (o1.equals(o2)) {
            String ext = PathUtils.getExtension(g);
            String ext2 = PathUtils.getExtension(geo);
            // Every extension must have a tag, or parseInt throws.
            String p1 = l.get(ext);
            String p2 = l.get(ext2);
            int diff = Integer.compare(Integer.parseInt(p1), Integer.parseInt(p2));
            if (diff > 0) {
              s.removeLast();
              s.addLast(f);
            }
            // Else: keep latest in list
          } else {
            s.add(f);
          }
        } else {
          s.add(f);
        }
      } else {
        s.add(f);
      }
      // Empties the input list, so callers must use the returned list.
      iterator.remove();
    }
    // The final order is descending by tag. Collections.sort is stable, so files with equal tags
    // keep their path order.
    Collections.sort(s, (f1, f2) -> {
      String g = f1.getName();
      String geo = f2.getName();
      String ext = PathUtils.getExtension(g);
      String ext2 = PathUtils.getExtension(geo);
      String p1 = l.get(ext);
      String p2 = l.get(ext2);
      int diff = Integer.compare(Integer.parseInt(p2), Integer.parseInt(p1));
      return diff;
    });
    return s;
  }
}
