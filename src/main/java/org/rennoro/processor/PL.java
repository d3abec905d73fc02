/*
 * Loads the native engine library and exposes its JNI entry points as static methods, plus a
 * formatter that turns a packed error number into error-term text. The library location is built
 * from the PROLOG_HOME environment variable, a lib directory and a per-OS file name. Each part is
 * cached in a static field the first time a getter computes it, so setLibraryPath or setQlPath
 * take effect only if called before the matching getter. loadNativeLibrary must succeed before any
 * native method is called, and the loaded flag makes repeat calls do nothing. The native methods
 * take engine, process, database or stream handles as longs, and Stream and Term pass long arrays
 * alongside them as term heaps.
 */
package org.rennoro.processor;

import java.text.MessageFormat;

import prolog.PrologConstants;

public class PL {
    
    /**
     * Set only after every load call returns normally; a failed load leaves it false, so a later
     * call tries again.
     */
    private static boolean loaded   = false;
    /**
     * Null until getPrologHome finds the environment variable; while the variable is unset, every
     * call reads the environment again.
     */
    private static String prologHome = null;
    /**
     * Null until set explicitly or derived by getLibraryPath; once non-null it is never
     * recomputed.
     */
    private static String libraryPath = null;
    /**
     * Null until set explicitly or derived by getQlPath; once non-null it is never recomputed.
     */
    private static String qlPath = null;
    
    /**
     * Builds text such as name(type, _) from a packed number. The flag picks the layout, the
     * second byte minus one picks the functor row, and the low byte minus one picks the entry; a
     * zero low byte gives -1, which prints as "_". Example: 0x0203 gives flag 512, functorIndex 1
     * and typetIndex 2, so the result is errorFunctorNames[1] applied to errorTypeTable[1][2]. A
     * flag that matches no case leaves "N/A".
     */
    public static String formatTerm(int aErrorNo){
        String formatText = "N/A";
        // the second byte selects the error kind and functor, the low byte the type entry
        int flag = aErrorNo & 0x0000FF00;
        int functorIndex = (aErrorNo >> 8) - 1;
        int typetIndex = (aErrorNo & 0x000000FF) - 1;
        switch (flag) {
        case 256:
        case 768:
        case 1792:
        case 2560:
            // Two-argument layout whose second argument is the literal "_", not a table entry.
            formatText = MessageFormat.format("{0}({1}, {2})", 
                    new Object[]{PrologConstants.errorFunctorNames[functorIndex],
                       (typetIndex < 0 ? "_" : PrologConstants.errorTypeTable[functorIndex][typetIndex]),
                       "_"});
            break;
        case 512:
        case 1536:
        case 2048:
        case 2304:
            formatText = MessageFormat.format("{0}({1})", 
                    new Object[]{PrologConstants.errorFunctorNames[functorIndex],
                       (typetIndex < 0 ? "_" : PrologConstants.errorTypeTable[functorIndex][typetIndex])});
            break;
        // Prints the bare functor name and ignores the low byte.
        case 1024:
            formatText = PrologConstants.errorFunctorNames[functorIndex];
            break;
        // This layout indexes the permission tables by the low byte alone, without functorIndex as
        // a row. Example: 0x0502 gives flag 1280 and typetIndex 1, so it prints
        // permissionActionNames[1] and permissionTypeNames[1], followed by "_".
        case 1280:
            formatText = MessageFormat.format("{0}({1}, {2}, {3})", 
                    new Object[]{PrologConstants.errorFunctorNames[functorIndex],
                       (typetIndex < 0 ? "_" : PrologConstants.permissionActionNames[typetIndex]),
                       (typetIndex < 0 ? "_" : PrologConstants.permissionTypeNames[typetIndex]),
                       "_"});
            break;
        // Prints one argument that is the literal "_", so the low byte is not used.
        case 2816:
            formatText = MessageFormat.format("{0}({1})", 
                    new Object[]{PrologConstants.errorFunctorNames[functorIndex],
                        "_"});
            break;
        }
      return formatText;
    }
    
    /**
     * Returns null while PROLOG_HOME is unset; the first non-null value is kept for later calls.
     */
    public static String getPrologHome() {
      // 先检查是否已经设置
      if (prologHome == null) {
    	  prologHome = System.getenv("PROLOG_HOME");
      }
      return prologHome;
    }
    
    /**
     * With PROLOG_HOME unset this yields just "/lib", a path from the file-system root.
     */
    public static String getLibraryDir() {
      String prologHome = getPrologHome();
      return (prologHome == null ? "" : prologHome) + "/lib";
    }

    /**
     * On Android the library is found by name through System.loadLibrary. Elsewhere it is loaded
     * from the absolute path given by getLibraryPath, so PROLOG_HOME or setLibraryPath must point
     * at the right place before this runs.
     */
    public static void loadNativeLibrary() {
      if (!isLoaded()) {
    	  try {
  			String vendor = System.getProperty("java.vendor");
  			if (vendor.toLowerCase().contains("android")) {
  				System.loadLibrary("rennoro");
  			} else {
  	  			String os_name = System.getProperty("os.name").toLowerCase();
  	  			// On Windows, libwinpthread-1.dll from the same lib directory is loaded before the
  	  			// main library. The test matches any OS name containing "nt".
  	  			if (os_name.contains("windows") || os_name.contains("nt")){
  	  				System.load(getLibraryDir() + "/" + "libwinpthread-1.dll");
  	  			}
  	  			System.load(getLibraryPath());
  			}
  			// The catch block covers Exception subclasses only, so any other Throwable still
  			// leaves the method; either way loaded stays false.
  			setLoaded(true);
      	  } catch (Exception ex) {}
      }
    }
    
    /**
     * Returns null for a system that passes none of the three tests; Linux and macOS share one
     * file name.
     */
    public static String getLibraryFileName() {
      String os_name = System.getProperty("os.name").toLowerCase();
      if (os_name.contains("windows") || os_name.contains("nt")){
    	  return "rennoro.dll";
      } else if (os_name.contains("linux")) { 
    	  return "libxprolog.so";
      } else if (os_name.contains("mac")) {
    	  return "libxprolog.so";
      } 
      return null;
    }
    
    public static boolean isLoaded() {
      return loaded;
    }

    /**
     * Public, so a caller can mark the library as loaded; loadNativeLibrary then does nothing.
     */
    public static void setLoaded(boolean aLoaded) {
      loaded = aLoaded;
    }

    /**
     * Example: with PROLOG_HOME=/opt/p on Linux, the derived path is /opt/p/lib/libxprolog.so, and
     * it is stored through setLibraryPath.
     */
    public static String getLibraryPath() {
      // 先检查是否已经设置
      if (libraryPath == null) {
    	  // 否则以 PROLOG_HOME 为起点构造路径
    	  setLibraryPath(getLibraryDir() + "/" + getLibraryFileName());
      }
      return libraryPath;
    }

    public static void setLibraryPath(String aPath) {
      libraryPath = aPath;
    }

    /**
     * Example: with PROLOG_HOME=/opt/p, the derived path is /opt/p/lib/rennoro.ql.
     */
    public static String getQlPath() {
      // 先检查是否已经设置
      if (qlPath == null) {
    	  // 否则以 PROLOG_HOME 为起点构造路径
    	  setQlPath(getLibraryDir() + "/" + "rennoro.ql");
      }
      return qlPath;
    }

    public static void setQlPath(String qlPath) {
      PL.qlPath = qlPath;
    }
    
    /**
     * These methods are bound by loadNativeLibrary; calling one before the library is loaded
     * raises UnsatisfiedLinkError. The long parameters are handles into native memory.
     */
    public static native String        absolutePath(long aHandle, String aPath);
    public static native boolean       acyclicTerm(long aHandle, long[] aLongs);
    public static native long          addFunctor(long aHandle, String aName, int aArity);
    public static native int           addLibraryDirectory(long aHandle, String aPath);
    public static native long          arg(int aArity, long aHandle, long[] aLongs);
    public static native int           atEndOfStream(long aHandle);
    public static native long          clock(long aHandle, long[] aLongs);
    public static native int           close(long aHandle, int aOptions);
    public static native int           closeAll(long aHandle);
    public static native void          coalesce(long aHandle);
    public static native void          connectDatabase(long aHandle, Object aDatabase);
    public static native void          connectEngine(long aEngine, Object aProcess);
    public static native int           consult(long aHandle, long aSource, int aOptions);
    public static native int           consult(long aHandle, String aPath, int aOptions);
    public static native long          createDatabase(int aOptions, int aSize);
    public static native long          createEngine(long aHandle, int aToken, int aSize, int aMode);
    public static native long          createProcess(int aOptions, int aSize, int aThreads, int aMode);
    public static native long          createStream(long aHandle, String aName, Object aTask, int aMode, int aOptions);
    public static native void          destroyDatabase(long aHandle);
    public static native void          destroyEngine(long aEngine, long aProcess);
    public static native void          destroyProcess(long aHandle);
    public static native void          destroyStream(long aHandle);
    public static native void          disconnectDatabase(long aHandle, Object aDatabase);
    public static native void          disconnectEngine(long aEngine, Object aProcess);
    public static native int           ensureLoaded(long aHandle, String aPath, int aOptions);
    public static native int           erase(long aHandle, long aCBP);
    public static native int           flushOutput(long aHandle);
    public static native int           forEachBlock(long aHandle, long aOptions);
    public static native int           forEachClause(long aHandle);
    public static native int           forEachEngine(long aHandle);
    public static native int           forEachFrame(long aHandle);
    public static native int           forEachFunctor(long aHandle);
    public static native int           forEachKey(long aHandle);
    public static native int           forEachModule(long aHandle);
    public static native int           forEachOperand(long aHandle, long aOperator);
    public static native int           forEachOperator(long aHandle);
    public static native int           forEachPredicate(long aHandle);
    public static native int           forEachRecord(long aHandle, long aKey, long[] aLongs);
    public static native int           forEachStream(long aHandle);
    public static native int           format(long aHandle, String aText, Object[] aArgs);
    public static native long          getCBP(long aHandle);
    public static native long          getDebugInfo(long aPredicate, long aKind, long aOption, long[] aLongs);
    public static native double        getFloat(long aHandle, long[] aLongs);
    public static native long          getFunctor(long aHandle, long[] aLongs);
    public static native int           getFunctorArity(long aFunctor);
    public static native int           getFunctorCount(long aHandle);
    public static native String        getFunctorName(long aFunctor);
    public static native long          getInteger(long aHandle, long[] aLongs);
    public static native long          getPredicate(long aHandle, long aModule);
    public static native long          getProcessDatabase(long aHandle);
    public static native long          getProcessEngine(long aHandle);
    public static native long          getRegister(long aEngine, int aToken, int aTokenCount);
    public static native long          getRegisterGroup(long aEngine, int aToken);
    public static native int           getSizeofCell();
    public static native int           getToken(long aHandle);
    public static native long[]        instance(long aHandle, long aPredicate, long[] aLongs);
    public static native boolean       isAtom(long aHandle, long[] aLongs);
    public static native boolean       isCallable(long aHandle, long[] aLongs);
    public static native boolean       isExecutable(long aHandle, int aPrecedence);
    public static native boolean       isFloat(long aHandle, long[] aLongs);
    public static native boolean       isInteger(long aHandle, long[] aLongs);
    public static native boolean       isList(long aHandle, long[] aLongs);
    public static native boolean       isStruct(long aHandle, long[] aLongs);
    public static native boolean       isVar(long aHandle, long[] aLongs);
    public static native int           length(long aHandle, long[] aLongs);
    public static native int           load(long aHandle, long aSource, int aOptions);
    public static native int           lock(long aHandle, int aLevel);
    public static native long[]        match(long aSource, long[] aSourceLongs, long aOther, long[] aOtherLongs, long[] aDiff);
    public static native long          module(long aHandle, String aName, int aLanguage);
    public static native long[]        numbervars(long aHandle, long aTerm, long[] aLongs, int aIndex, long[] aName);
    public static native int           op(long aHandle, int aPrecedence, int aKind, long aName);
    public static native long          open(long aHandle, String aName, int aMode, int aOptions);
    public static native long          openBufferStream(long aHandle, String aName, int aSize);
    public static native long          openNullStream(long aHandle, String aName, int aSize);
    /**
     * The peek and poke methods read and write slots of a native record. Stream calls them with
     * its handle and a slot index, and peekObject returns the Java object stored in such a slot.
     */
    public static native int           peekByte(long aKind, int aOption, int aSize);
    public static native double        peekFloat(long aOption);
    public static native int           peekInt(long aOption, int aSize);
    public static native long          peekInteger(long aOption);
    public static native long[]        peekList(long aOption, int aSize);
    public static native long          peekLong(long aHandle, int aOption);
    public static native Object        peekObject(long aHandle, int aOption);
    public static native long          peekPtr(long aHandle, int aOption);
    public static native long[]        peekTerm(long aKind, int aOption, int aSize, long[] aList);
    public static native void          pokeInt(long aHandle, int aOption, int aValue);
    public static native void          pokePtr(long aHandle, int aOption, long aValue);
    /**
     * In Term's calls, each put method returns a new heap and writes the handle of the built term
     * into element 0 of the long array passed last.
     */
    public static native long[]        putAtom(long aHandle, String aText, long[] aLongs);
    public static native long[]        putFloat(double aValue, long[] aLongs);
    public static native long[]        putInteger(long aHandle, long[] aLongs);
    public static native long[]        putList(Object[] aValue, long[] aLongs);
    public static native long[]        putStruct(long aHandle, String aName, int aArity, Object[] aArgs, long[] aLongs);
    public static native long[]        putVariable(long[] aLongs);
    public static native int           query(long aEngine, int[] aResult, String aGoal);
    /**
     * Returns the heap of the term read and fills aName. Element 0 receives the term handle, and
     * in Stream's variable-name overload the following elements receive the name terms.
     */
    public static native long[]        readTerm(long aHandle, long[] aName, int aOptions);
    public static native long          record(long aProcess, long aKey, long[] aKeyLongs, long aValue, long[] aValueLongs, int aOptions);
    public static native String        relativePath(long aHandle, String aPath);
    public static native void          reset(long aHandle);
    public static native long[]        result(long aEngine, int aToken, long[] aLongs);
    public static native int           resume(long aEngine);
    public static native int           save(long aHandle, long aSource, int aOptions);
    public static native int           scanToken(long aKind, String[] aToken);
    public static native int           search(long aEngine, int[] aResult, long aPredicate, long[] aLongs);
    public static native int           setProgramArguments(long aHandle, String[] aArguments);
    public static native int           setStreamPosition(long aHandle, int aOffset, int aByteCount, int aCharCount, int aLineNumber);
    public static native int           setUserDirectory(long aHandle, String aPath);
    public static native int           sizeOfCode(long aHandle);
    public static native int           sizeOfRef(long aHandle, long aCBP);
    public static native int           sputs(String aHandle, long aBuffer);
    public static native int           step(long aEngine, int aDepth, long aOffset, int aStatus);
    public static native int           suspend(long aEngine, int aToken);
    public static native int           termHash(long aHandle, long[] aLongs);
    public static native String        termText(long aHandle, long aTerm, long[] aLongs, int aOptions);
    public static native long[]        textTerm(long aHandle, String aText, long[] aLongs, int aOptions);
    public static native long[]        toAtom(long aHandle, long aTerm, long[] aHeap, long[] aTarget);
    public static native int           toggleBreakpoint(long aHandle, boolean aToggle);
    public static native void          trim(long aHandle);
    public static native long[]        univ(long aHandle, long[] aLongs);
    public static native int           unlock(long aHandle);
    public static native int           useModule(long aModule, String aName, int aPrecedence);
    public static native int           writeTerm(long aHandle, long aKind, long[] aOption, int aSize, int aList);
}
