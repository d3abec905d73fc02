/*
 * Makes label text bold with a span.
 */
package common;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Text styles for labels.
 */
public class TextStyles {

    /** The text in bold. */
    public static CharSequence emphasize(CharSequence text) {
        SpannableString bold = new SpannableString(text);
        // The span covers the whole text; exclusive ends keep text inserted at either edge
        // unbolded.
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return bold;
    }
}
