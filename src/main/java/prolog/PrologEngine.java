/*
 * Controls one Prolog execution engine. create takes heap, stack and trail sizes, query starts a
 * goal from text, and resume, step and suspend continue or pause it, each returning an int code.
 * Getters expose the result, status, signal, port, registers by group or by kind, frames,
 * statistics and the getBall term. Setters adjust sizes, debug mode, leash, signal, streams and
 * program arguments.
 */
package prolog;

public interface PrologEngine extends PrologObject {

  /**
   * A listener receives the engine together with a signal on retry or a status on each step, and
   * returns an int.
   */
  public interface EngineListener {

    public int handleRetry(PrologEngine engine, int signal);

    public int handleStep(PrologEngine engine, int status);
    
  }

  public void addListener(EngineListener listener);

  public boolean canResume();

  public boolean canSuspend();

  public int create(int heapSize, int stackSize, int trailSize);

  public void destroy();

  public long getAuxiliaryRegister(int n);

  public PrologTerm getBall();

  public String getBrief();

  public long getControlRegister(int n);

  public PrologModule getCurrentModule();

  public PrologSystem getDatabase();

  public String getDetailReport();

  public PrologFrame[] getFrames();

  public PrologTerm getGeneralRegister(int n);

  public int getPort();

  public long getRegister(int group, int index);

  public int getResult();

  public int getSignal();

  public PrologStatistic[] getStatistics();

  public int getStatus();

  public boolean isExecutable(int n);

  public boolean isIdle();

  public boolean isPending();

  public PrologTerm newTerm();

  public int query(String text);

  public void removeListener(EngineListener listener);

  public PrologTerm result();

  public int resume();

  public void setCurrentInput(PrologStream stream);

  public void setCurrentOutput(PrologStream stream);

  public void setDebugMode(int n);

  public void setHeapSize(int minSize, int maxSize, int margin);

  public void setLeash(int n);

  public int setProgramArguments(String[] array);

  public void setSignal(int n);

  public void setStackSize(int minSize, int maxSize);

  public void setTrailSize(int minSize, int maxSize);

  public void setUserInput(PrologStream stream);

  public void setUserOutput(PrologStream stream);

  public int step(int mode, long address, int once);

  public int suspend(int n);
}
