package app.highlight;

/**
 * Marks the start of a region (plain text, string or comment). As a MarkerSpan it is cleared
 * with the token colours.
 */
public interface SyntaxSpan 
  extends MarkerSpan {

}
