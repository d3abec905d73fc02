/*
 * Answers the Terminal query with the lower-cased terminal of a ProgramConfig given by the
 * context, and null for any other or missing descriptor.
 */
package app.query;

import org.rennoro.ui.PluginDescriptor;

import app.config.ProgramConfig;
import adapt.Adaptable;

/**
 * Info about the terminal.
 */
public class TerminalInfo implements InfoProvider {
  @Override
  public String evaluate(Adaptable context) {
    PluginDescriptor pd = context.getAdapter(PluginDescriptor.class);
    if (pd instanceof ProgramConfig) {
      ProgramConfig config = (ProgramConfig)pd;
      return config.getTerminal().toLowerCase();
    }
    return null;
  }
}
