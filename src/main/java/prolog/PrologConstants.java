/*
 * Holds name tables that are read by array position: register groups, frame slots, results,
 * statuses, debug modes, message levels, declarations, stream modes, operator types, and the parts
 * of ISO-style error terms. Several tables only make sense in pairs that share indexes. Adding,
 * removing or reordering an entry therefore shifts the meaning of every later entry in that table
 * and in its partner. errorTypeTable joins the error detail tables to the functor names that
 * follow it.
 */
package prolog;

/**
 * Interface fields are implicitly public, static and final, so any implementing class can read
 * these tables by simple name. final fixes only the array reference, not the entries inside the
 * array.
 */
public interface PrologConstants {
  public String[] registerNames =        {"General", "Control", "Auxiliary" };
  public String[] slotNames =            {"B0", "HB", "B", "BP",
                                     "TR", "E", "CP", "H", "num_of_arg", "num_of_var"};
  public String[] resultNames =          {"Success", "Failure", "Error",
                                     "Halt", "Pending", "Signal"};
  public String[] statusNames =          {"Idle", "Running", "Garbage-collect",
                                     "Garbage-collect", "Shift-heap",
                                     "Shift-stack", "Connect", "Disconnet"};
  public String[] debugModeNames =       {"Break", "Debug", "Trace"};
  public String[] messageLevelNames =    {"informational", "warning", "error"};
  public String[] declarationNames =     {"discontiguous", "dynamic",
                                     "meta_predicate", "multifile",
                                     "public", "static"};
  public String[] streamModeNames =      {"read", "write", "append", "update"};
  /**
   * These seven codes pair by index with operatorTypeNames on the next line, so 0 goes with fx, 32
   * with fy and 33 with xfy. The codes are not 0 to 6, so a code must be searched for here, and
   * its position then read from operatorTypeNames; the code cannot be used as an index itself.
   */
  public int[]     operatorTypeCodes =    {0, 32, 1, 33, 17,  2, 18};
  public String[] operatorTypeNames =    {"fx", "fy", "xfx", "xfy",
                                     "yfx", "xf", "yf"};
  public String[] errorContextNames =    {"close_option", "empty_list",
                                     "flag_value", "format_string",
                                     "instruction", "io_mode",
                                     "meta_argument_specifier",
                                     "non_empty_list", "not_less_than_zero",
                                     "operator_priority", "operator_specifier",
                                     "order", "predicate_property",
                                     "prolog_flag", "radix",
                                     "read_option", "reference",
                                     "source_sink", "stream", "stream_option",
                                     "stream_or_alias", "stream_position",
                                     "stream_property", "write_option"};
  public String[] evaluationErrorNames = {"float_overflow", "int_overflow",
                                    "undefined",  "underflow",
                                    "zero_divisor"};
  public String[] existenceErrorNames =  {"procedure", "source_sink", "stream",
                                    "reference", "module", "foreign_library",
                                    "foreign_routine", "label"};
  /**
   * These sixteen actions pair by index with the sixteen permissionTypeNames, which is why words
   * repeat. Index 9 gives modify with static_procedure, and index 15 gives reposition with stream.
   */
  public String[] permissionActionNames = {"create", "input", "input", "input",
                                     "input", "modify", "modify", "modify",
                                     "access", "modify", "open", "open",
                                     "output", "output", "output", "reposition"};
  public String[] permissionTypeNames =  {"operator", "binary_stream",
                                    "past_end_of_stream", "stream",
                                    "text_stream", "flag", "module", "operator",
                                    "private_procedure", "static_procedure",
                                    "source_sink", "source_sink_reposition",
                                    "binary_stream","stream", "text_stream",
                                    "stream"};
  public String[] representationNames =  {"character", "character_code",
                                    "in_character_code", "max_arity", "max_integer",
                                    "min_integer", "max_float", "min_float"};
  public String[] resourceNames =        {"stream", "source_sink", "foreign_library"};
  /**
   * Each message keeps its own surrounding double quotes inside the Java string, so the printed
   * text already carries the quotes.
   */
  public String[] syntaxErrorMessages = {"\"character sequence not parsable as a number\"",
                                    "\"character sequence not parsable as a term\"",
                                    "\"end of stream in comment\"",
                                    "\"end of stream in pragma\"",
                                    "\"end of stream in quote\"",
                                    "\"escape sequence expected\"",
                                    "\"exponent expected\"",
                                    "\"escape character expected\"",
                                    "\"expression expected\"",
                                    "\", | or ] expected in list\"",
                                    "\", or ) expected in structure\"",
                                    "\"operator expected after expression\"",
                                    "\"variable follows expression\"",
                                    "\"number follows expression\"",
                                    "\"string follows expression\"",
                                    "\"layout in quote\"",
                                    "\") or operator expected\"",
                                    "\"] or operator expected\"",
                                    "\"} or operator expected\"",
                                    "\") cannot start an expression\"",
                                    "\"] cannot start an expression\"",
                                    "\"} cannot start an expression\"",
                                    "\", cannot start an expression\"",
                                    "\"| cannot start an expression\"",
                                    "\"integer constant overflow\"",
                                    "\"float constant overflow\""
                                    };
  public String[] resourceErrorNames =   {"heap_overflow", "stack_overflow",
                                    "trail_overflow", "invalid_object",
                                    "limit_exceeded", "out_of_memory",
                                    "unhandled_exception"};
  public String[] typeNames =            {"atom", "atomic", "byte", "callable",
                                    "character", "compound", "evaluable", "float",
                                    "in_byte", "in_character", "integer",
                                    "list", "number", "pair", "predicate_indicator"};
  /**
   * These eleven slots line up by index with errorFunctorNames: slot 0 holds errorContextNames for
   * domain_error, and slot 7 holds syntaxErrorMessages for syntax_error. The null slots sit beside
   * instantiation_error, permission_error and uninstantiation_error, so code reading a slot must
   * allow for null.
   */
  public String[][] errorTypeTable = {errorContextNames, evaluationErrorNames,
                                      existenceErrorNames, null, null,
                                      representationNames, resourceNames,
                                      syntaxErrorMessages, resourceErrorNames,
                                      typeNames, null};
  /**
   * Index i here names the functor whose detail names are found in errorTypeTable[i].
   */
  public String[] errorFunctorNames =    {"domain_error", "evaluation_error",
                                    "existence_error", "instantiation_error",
                                    "permission_error", "representation_error",
                                    "resource_error", "syntax_error",
                                    "system_error", "type_error",
                                    "uninstantiation_error"};


}
