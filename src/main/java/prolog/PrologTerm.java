/*
 * Represents one Prolog term. The make methods return atoms, numbers, compounds and structures.
 * The getters read the term's integer, float, char, long array, text, functor and arguments. The
 * is and has methods test its kind, name and arity. unifyArgs takes a source term and argument
 * terms and returns a term array.
 */
package prolog;

/**
 * Prolog项的基础接口
 */
public interface PrologTerm extends PrologObject {

  int getInt();

  PrologTerm makeAtom(String name);

  PrologTerm makeCompound(String name, PrologTerm[] args);

  PrologTerm makeFloat(double value);

  PrologTerm makeInteger(long value);

  /**
   * Unlike makeCompound, this takes an explicit arity beside the argument array.
   */
  PrologTerm makeStructure(String name,int arity, PrologTerm[] args);

  PrologTerm numbervars(int start);

  /**
   * numbervars takes a start number and getArg an int index. getArgs returns all arguments as an array.
   */
  PrologTerm getArg(int index);

  PrologTerm[] getArgs();

  char getChar();

  PrologFunctor getFunctor();

  double toDouble();

  long getLong();

  long[] getLongs();

  String getText();

  String getText(int flags);

  boolean isArityOf(int arity);

  boolean isCompound();

  boolean isAtomic();

  boolean isCallable();

  boolean isFunctor(String name, int arity);

  boolean isTrue();

  boolean isChar();

  boolean isList();

  boolean isNil();

  boolean isFloat();

  boolean isEndOfFile();

  boolean isVar();

  boolean isBoolean();

  boolean isInteger();

  boolean isAtom();

  boolean isAtomNamed(String name);

  boolean hasFunctor(String name, int arity);

  PrologTerm[] unifyArgs(PrologTerm source, PrologTerm[] args);

  int length();

  PrologTerm toAtom();
}
