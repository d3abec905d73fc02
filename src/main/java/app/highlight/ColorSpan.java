/*
 * Foreground color span that also carries the SyntaxSpan marker type.
 */
package app.highlight;

import android.text.style.ForegroundColorSpan;

public class ColorSpan 
  extends ForegroundColorSpan 
  implements SyntaxSpan {

  public ColorSpan(int color) {
    super(color);
  }
}
