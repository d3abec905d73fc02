/*
 * Holds the one shared table of named query providers and answers lookups and substitutions from
 * it. expand tokenizes a text with a Prolog string stream and copies it piece by piece. Pieces
 * that name a registered provider are replaced by that provider's answer.
 */
package app.query;

import java.util.HashMap;

import app.prolog.StreamFactory;
import adapt.Adaptable;
import prolog.PrologStream;
import prolog.PrologSystem;

/**
 * Registry of named info providers, whose values can be
 * substituted into a text.
 */
public class InfoRegistry {
  
  private static final InfoRegistry INSTANCE = new InfoRegistry();
  
  public static InfoRegistry getInstance() {
    return INSTANCE;
  }

  private final HashMap<String, InfoEntry> providers =
                             new HashMap<String, InfoEntry>();

  public InfoEntry get(String name) {
    return providers.get(name);
  }

  public String evaluate(String name, Adaptable context) {
    InfoEntry info = get(name);
    // Unknown names give null here, and expand then leaves the text unchanged.
    if (info == null) return null;
    return info.evaluate(context);
  }

  public String expand(PrologSystem system, String text, Adaptable context) {
    PrologStream stream = StreamFactory.createStringStream(system, text);
    StringBuilder result = new StringBuilder();
    int first = 0;
    while (true) {
      int token = stream.getToken();
      if (token == 0) break;
      if (token == 9) break;
      // Each piece runs from the end of the previous token to the stream's current char count, so
      // characters between tokens stay in the output.
      String str = text.substring(first, stream.getCharCount());
      if (token == 4) {
        // A kind-4 piece other than "_" is used as a provider name; if the provider returns null,
        // the original piece is kept.
        if (!str.equals("_")) {
          String value = evaluate(str, context);
          if (value != null) {
            str = value;
          }
        }
      }
      result.append(str);
      first = stream.getCharCount();
    }
    stream.close(1);
    return result.toString();
  }

  /**
   * Registers 13 providers, each under the same name it is given in its InfoEntry.
   */
  private InfoRegistry() {
    this.providers.put("Assets", new InfoEntry("Assets", "...", new AssetsInfo()));
    this.providers.put("Connectivity", new InfoEntry("Connectivity", "...", new ConnectivityInfo()));
    this.providers.put("File", new InfoEntry("File", "...", new FileInfo()));
    this.providers.put("Files", new InfoEntry("Files", "...", new FilesInfo()));
    this.providers.put("FileTypes", new InfoEntry("FileTypes", "...", new FileTypesInfo()));
    this.providers.put("Libraries", new InfoEntry("Libraries", "...", new LibrariesInfo()));
    this.providers.put("Online", new InfoEntry("Online", "...", new OnlineInfo()));
    this.providers.put("Options", new InfoEntry("Options", "...", new OptionsInfo()));
    this.providers.put("Region", new InfoEntry("Region", "...", new RegionInfo()));
    this.providers.put("Scheme", new InfoEntry("Scheme", "...", new SchemeInfo()));
    this.providers.put("Selection", new InfoEntry("Selection", "...", new SelectionInfo()));
    this.providers.put("UserDirectory", new InfoEntry("UserDirectory", "...", new UserDirectoryInfo()));
    this.providers.put("Terminal", new InfoEntry("Terminal", "...", new TerminalInfo()));
  }
}
