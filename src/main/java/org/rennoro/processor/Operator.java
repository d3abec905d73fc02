/*
 * Describes an operator by priority, type code and name, and builds a static set of default
 * operators when the class loads. Equality and hashing use priority, type and name but ignore
 * module, so entries that differ only in module collapse into one set element. Some names appear
 * more than once, such as - at 500 and 200 or :- with types 1 and 0, and they stay distinct
 * because their priority or type differs.
 */
package org.rennoro.processor;

import java.util.HashSet;
import java.util.Set;

import prolog.PrologOperator;

public class Operator
  implements PrologOperator
{
  
  /*
  ***
  *** <statics>
  ***
  */
  
  static Set<PrologOperator> operators;
  
  static 
  { 
    operators = new HashSet();
    
    // :- is added twice, here with type 1 and below with type 0, so both entries survive in the
    // set.
    operators.add(new Operator(null, 1200, 1, ":-"));
    operators.add(new Operator(null, 1200, 1, "-->"));
    operators.add(new Operator(null, 1200, 0, ":-"));
    operators.add(new Operator(null, 1200, 0, "?-"));
    operators.add(new Operator(null, 1100, 33, ";"));
    operators.add(new Operator(null, 1050, 33, "->"));
    operators.add(new Operator(null, 1000, 33, ","));
    operators.add(new Operator(null, 900, 32, "\\+"));
    operators.add(new Operator(null, 700, 1, "="));
    operators.add(new Operator(null, 700, 1, "\\="));
    operators.add(new Operator(null, 700, 1, "=="));
    operators.add(new Operator(null, 700, 1, "\\=="));
    operators.add(new Operator(null, 700, 1, "@<"));
    operators.add(new Operator(null, 700, 1, "@=<"));
    operators.add(new Operator(null, 700, 1, "@>"));
    operators.add(new Operator(null, 700, 1, "@>="));
    operators.add(new Operator(null, 700, 1, "=.."));
    operators.add(new Operator(null, 700, 1, "is"));
    operators.add(new Operator(null, 700, 1, "=:="));
    operators.add(new Operator(null, 700, 1, "=\\="));
    operators.add(new Operator(null, 700, 1, "<"));
    operators.add(new Operator(null, 700, 1, "=<"));
    operators.add(new Operator(null, 700, 1, ">"));
    operators.add(new Operator(null, 700, 1, ">="));
    operators.add(new Operator(null, 500, 17, "+"));
    operators.add(new Operator(null, 500, 17, "-"));
    operators.add(new Operator(null, 500, 17, "/\\"));
    operators.add(new Operator(null, 500, 17, "\\/"));
    operators.add(new Operator(null, 400, 17, "*"));
    operators.add(new Operator(null, 400, 17, "/"));
    operators.add(new Operator(null, 400, 17, "//"));
    operators.add(new Operator(null, 400, 17, "rem"));
    operators.add(new Operator(null, 400, 17, "mod"));
    operators.add(new Operator(null, 400, 17, "<<"));
    operators.add(new Operator(null, 400, 17, ">>"));
    operators.add(new Operator(null, 200, 33, "**"));
    operators.add(new Operator(null, 200, 33, "^"));
    // Same name as the 500 entry for -, but kept as a separate entry because both priority and
    // type differ.
    operators.add(new Operator(null, 200, 32, "-"));
    operators.add(new Operator(null, 200, 32, "\\"));
  }

  /*
  ***
  *** <fields>
  ***
  */
  
  private final String module;
  private final int priority;
  private final int type;
  private final String name;

  /*
  ***
  *** <constructors>
  ***
  */
  
  protected Operator(String module, int priority, int type, String name)
  {
    this.module = module;
    this.priority = priority;
    this.type = type;
    this.name = name;
  }

  /*
  ***
  *** <PrologOperator>
  ***
  */
  
  @Override
  public int getPriority()
  {
    return priority;
  }

  @Override
  public int getType()
  {
    return type;
  }

  /*
  ***
  *** <Object-Overrides>
  ***
  */
  
  @Override
  public boolean equals(Object object) 
  {
    // Accepts any PrologOperator, not only this class, and compares through its getters.
    if (object instanceof PrologOperator)
    {
      PrologOperator that = (PrologOperator) object;

      // this.name must be non-null, otherwise equals throws NullPointerException; hashCode has the
      // same requirement.
      return this.priority == that.getPriority()
          && this.type == that.getType() 
          && this.name.equals(that.getName())
          ;
    }
    
    return false;
  }

  @Override
  public String getName() 
  {
    return name;
  }

  @Override
  public int hashCode() 
  {
    // Multiplication binds before XOR, so this is (priority * type) ^ name hash. For priority 1200
    // and type 0 only the name's hash remains, which matches the rule in equals.
    return priority * type ^ name.hashCode();
  }
  
}

// end-of-file
