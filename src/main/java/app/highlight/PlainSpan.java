/*
 * SyntaxSpan with no color or members; its type alone marks a region.
 */
package app.highlight;

public class PlainSpan 
  implements SyntaxSpan {

}
