/*
 * Foreground color span typed as MarkerSpan, so copies of the text leave it behind.
 */
package app.highlight;

import android.text.style.ForegroundColorSpan;

public class MarkedColorSpan extends ForegroundColorSpan implements MarkerSpan {

  public MarkedColorSpan(int color) {
    super(color);
  }
}
