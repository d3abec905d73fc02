/*
 * Describes the bundled asset trees under lib and source/pl as Prolog term text for the Assets
 * query.
 */
package app.query;

import java.io.IOException;

import org.rennoro.xp.activity.App;

import components.AppComponents;
import prolog.PrologSystem;
import prolog.PrologTerm;
import adapt.Adaptable;

public class AssetsInfo implements InfoProvider {

  /**
   * Builds asset(root, children) recursively, one child per name listed under root, with paths
   * joined by "/"; a path whose listing is empty or throws IOException gets no children.
   */
  public static PrologTerm listAssets(String root) {
    String[] files;
    try {
      files = App.getAppContext().getAssets().list(root);
    } catch (IOException ex) {
      files = new String[0];
    }
    PrologTerm[] entries = new PrologTerm[files.length];
    for (int i = 0; i < files.length; i++) {
      entries[i] = listAssets(root + "/" + files[i]);
    }
    PrologSystem system = AppComponents.getInstance().getSystem();
    PrologTerm dir = system.newTerm(); 
    dir = dir.makeAtom(root);
    return system.newTerm("asset", new PrologTerm[] { dir, system.newTerm(entries) });
  }

  @Override
  public String evaluate(Adaptable context) {
    return String.format("[%1$s,%2$s]",
                         listAssets("lib").getText(),
                         listAssets("source/pl").getText());
  }

}
