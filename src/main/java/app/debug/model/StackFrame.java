/*
 * Stack frame of a debug thread, built around one engine frame handle. Its source location,
 * display name and variables are loaded lazily and cached until the thread invalidates them for a
 * flagged frame during a stack rebuild.
 */
package app.debug.model;

import app.common.NumberFormatter;
import app.common.PathUtils;
import app.debug.source.SourceLocation;
import app.debug.source.SourceResolver;
import app.prolog.ListUtils;
import prolog.PrologCursor;
import prolog.PrologEngine;
import prolog.PrologFrame;
import prolog.PrologSystem;
import prolog.PrologTerm;

import java.text.MessageFormat;

public class StackFrame extends DebugElement implements app.debug.api.StackFrame {
  private final DebugThread thread;
  private final PrologFrame handle;
  private String name;
  private SourceLocation sourceLocation;
  private Variable[] variables;
  private PrologTerm registers;
  /**
   * False until loadDebugInfo runs, and again after invalidateDebugInfo; while it is set, the
   * cached location, name and variables are used.
   */
  private boolean infoLoaded;

  public StackFrame(DebugThread thread, PrologFrame frame) {
    super(thread.getDebugTarget());
    this.thread = thread;
    this.handle = frame;
    loadDebugInfo();
  }

  protected PrologSystem getDatabase() {
    return thread.getDatabase();
  }

  public PrologEngine getThreadHandle() {
    return thread.getHandle();
  }

  @Override
  public PrologFrame getHandle() {
    return handle;
  }

  public int getLineNumber() {
    loadDebugInfo();
    return sourceLocation != null ? sourceLocation.getLine() : -1;
  }

  public String getSourceName() {
    loadDebugInfo();
    return sourceLocation != null ? sourceLocation.getPath() : null;
  }

  @Override
  public Variable[] getVariables() {
    loadDebugInfo();
    if (variables == null) {
      registers = handle.getTerm();
      if (!handle.isFlagged()) {
        // Unflagged frames show level minus 7 variables named X plus the formatted index, with
        // element i for variable i; e.g. level 10 gives three.
        variables = new Variable[handle.getLevel() - 7];
        for (int i = 0; i < variables.length; ++i)
          variables[i] = new Variable(this, "X" + NumberFormatter.formatInt(i), ListUtils.getListElement(i, registers));
      } else {
        // Flagged frames show level minus 2 slots. Source names are used only when their count
        // matches; e.g. level 5 with names A, B, C maps them to elements 2, 1, 0, otherwise the
        // variables are Y plus the formatted i + 2 with elements 0, 1, 2.
        int activeSlots = handle.getLevel() - 2;
        // named variables are listed in reverse slot order
        boolean isIndexedByNames = sourceLocation != null && sourceLocation.getNames().length == activeSlots;
        variables = new Variable[activeSlots];
        for (int i = 0; i < variables.length; ++i)
          variables[i] = new Variable(this, isIndexedByNames ? sourceLocation.getNames()[i] : "Y" + NumberFormatter.formatInt(i + 2), ListUtils.getListElement(isIndexedByNames ? variables.length - i - 1 : i, registers));
      }
    }
    return variables;
  }

  protected void loadDebugInfo() {
    if (infoLoaded)
      return;
    PrologSystem database = getDatabase();
    PrologEngine threadContext = getThreadHandle();
    long contextAddress = handle.getContext();
    PrologCursor instruction = database.getDebugInfo(handle.getCodeAddress(), contextAddress);
    if (instruction != null) {
      long address = instruction.getAddress();
      // For the current frame at port 16 or 32, the instruction's own address replaces the frame's
      // context address in the source lookup.
      if (isCurrent()) {
        int port = threadContext.getPort();
        if (port == 16 || port == 32)
          contextAddress = address;
      }
      SourceResolver resolver = SourceResolver.getInstance();
      // The clause index is passed one higher than the debug info gives it.
      sourceLocation = resolver.findSourceLocation(database, instruction.getPredicate(), instruction.getClauseIndex() + 1, address, contextAddress);
      name = instruction.getPredicate().toString();
      // The name is the predicate text plus the file name and line, or (N/A) without a location;
      // with no debug info at all it is just N/A.
      name += (sourceLocation != null) ? MessageFormat.format(" ({0}) line: {1}", PathUtils.getFileName(sourceLocation.getPath()), sourceLocation.getLine()) : MessageFormat.format(" ({0})", "N/A");
    } else
      name = "N/A";
    // Clearing these makes getVariables rebuild them from the reloaded info.
    variables = null;
    registers = null;
    infoLoaded = true;
  }

  public boolean isCurrent() {
    return handle.isCurrent();
  }

  protected void invalidateDebugInfo() {
    infoLoaded = false;
  }

  @Override
  public String getName() {
    loadDebugInfo();
    return name;
  }

  @Override
  public app.debug.api.DebugThread getThread() {
    return thread;
  }
}
