/*
 * Manages one Prolog database and its environment, set up by create from pow2Cells and a config.
 * It builds engines, streams, terms and functors, loads, ensures and saves code, defines
 * operators, and tracks modules, library and user directories, and user input and output.
 * PrologHook listeners added through addListener supply the openSourceSink and portrayMessage
 * callbacks. Most actions return an int status.
 */
package prolog;

public interface PrologSystem extends PrologObject {

  public interface PrologHook {

    /**
     * openSourceSink takes the name before the mode, while portrayMessage takes the level first,
     * so keep the argument order straight.
     */
    public long openSourceSink(String name, int mode, int options);

    public int portrayMessage(int level, String message);
  }

  public String absolutePath(String file);

  public PrologFunctor addFunctor(String name, int arity);

  public int addLibraryDirectory(String text);

  public void addListener(PrologHook hook);

  public int create(int pow2Cells, int config);

  public void destroy();

  public int ensureLoaded(String text, int n);

  /**
   * Each forEach walk passes elements one at a time to visitor.visit and returns an int. The
   * element type differs by walk: Long for blocks, PrologSized for clauses, PrologValueHolder for
   * operands, and engines or predicates for the others.
   */
  public int forEachBlock(long code, PrologVisitor<Long> visitor);

  public int forEachClause(PrologPredicate predicate, PrologVisitor<PrologSized> visitor);

  public int forEachEngine(PrologVisitor<PrologEngine> visitor);

  public int forEachOperand(long address, PrologVisitor<PrologValueHolder> visitor);

  public int forEachPredicate(PrologModule module, PrologVisitor<PrologPredicate> visitor);

  public PrologCursor getDebugInfo(long codeAddress, long context);

  public Object getLock();

  public PrologModule[] getModules();

  public PrologStatistic[] getStatistics();

  public String getUserDirectory();

  public int load(String text, int n);

  public PrologModule module(String name, int code);

  public PrologEngine newEngine();

  public PrologStream newStream();

  public PrologTerm newTerm();

  /**
   * newTerm overloads build a term from an integer, parsed text, a name with arguments, or an
   * array of terms (a list).
   */
  public PrologTerm newTerm(long value);

  public PrologTerm newTerm(String text);

  public PrologTerm newTerm(String text, int flags);

  /**
   * Unlike the overload below, this takes an explicit arity beside the argument array.
   */
  public PrologTerm newTerm(String name, int arity, PrologTerm[] args);

  public PrologTerm newTerm(String name, PrologTerm[] args);

  public PrologTerm newTerm(PrologTerm[] array);

  public int op(int priority, int specifier, String name);

  public String relativePath(String file);

  public void removeListener(PrologHook hook);

  public int save(String file, int code);

  public void setLoadFactor(int n);

  public void setStyleCheck(String name, boolean enabled);

  public int setUserDirectory(String text);

  public void setUserInput(PrologStream stream);

  public void setUserOutput(PrologStream stream);

  public int toggleBreakpoint(long address, boolean enabled);
}
