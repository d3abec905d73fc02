/*
 * Marker type for spans that, being NoCopySpan, are not carried into copied text.
 */
package app.highlight;

import android.text.NoCopySpan;

public interface MarkerSpan 
  extends NoCopySpan {

}
