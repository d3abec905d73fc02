package app.highlight;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;

import org.rennoro.xp.R;

import app.common.ThemeColors;
import components.AppComponents;
import app.tokenizer.SimpleTokenizer;
import app.tokenizer.TokenCounter;
import prolog.PrologSystem;
import ui.span.HighlightSpan;

/**
 * Colors text incrementally. A coarse lexer splits the text into plain, string and comment regions
 * marked by SyntaxSpans, and plain regions are then tokenized again to color errors and variables.
 */
public class SyntaxHighlighter {

  private final Spannable text;

  private final SimpleTokenizer tokenizer;

  private final TokenCounter lexer;

  private final int variableColor;

  private final int commentColor;

  private final int stringColor;

  private final int errorColor;

  public SyntaxHighlighter(Context context, Spannable text) {
    this.text = text;
    PrologSystem system = 
      AppComponents.getInstance().getSystem();
    this.lexer = new TokenCounter(system);
    this.tokenizer = new SimpleTokenizer(system);

    this.commentColor = 
      ThemeColors.resolveThemeColor(context,
        R.attr.colorTokenComment);
    this.variableColor = 
      ThemeColors.resolveThemeColor(context,
        R.attr.colorTokenVariable);
    this.stringColor = 
      ThemeColors.resolveThemeColor(context,
        R.attr.colorTokenString);
    this.errorColor = 
      ThemeColors.resolveThemeColor(context,
        R.attr.colorTokenError);
  }

  /**
   * Only error (0) and variable (4) tokens are colored, and type 9 ends the input.
   */
  private void highlightTokens(int start, int count) {
    tokenizer.setInput(text, start, count); 
    while (true) {
      int type = tokenizer.nextToken();
      int from = tokenizer.getStart();
      int length = tokenizer.getLength();
      // End of input, or a stream error that reads nothing (getToken gives 0 for both)
      if (type == 9 || length == 0)
        break;
      int to = from + length;
      int color;
      switch (type) {
        case 0: // error
          color = errorColor;
          break;
        case 4: // variable
          color = variableColor;
          break;
        default:
          continue;
      }
      setMarkedColorSpan(from, to, color);
    }
  }

  /**
   * Marks the specified region as 
   * being in plain text.
   * @param from the start of the region
   * @param length the length of the region
   */
  private void markPlainText(int from, int length) {
    int to = from + length;
    setSpanSafe(new PlainSpan(), 
      from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /**
   * Sets a color span with the 
   * specified color.
   * @param start the start of the span
   * @param count the length of the 
   * span to set
   * @param color the color
   */
  private void setColorSpan(int start, int count, int color) {
    setSpanSafe(new ColorSpan(color), start, start + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  /**
   * Sets a marked color span with the 
   * specified color.
   * @param start the start of the span
   * @param end the end of the span
   * @param color the color
   */
  private void setMarkedColorSpan(int start, int end, int color) {
    setSpanSafe(new MarkedColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  private void clearSpansOfType(int start, int count, Class<?> type) {
    try {
      // Ranges that fall outside the current text are ignored instead of thrown.
      Object[] s = text.getSpans(start, start + count, type);
      for (Object span : s) {
        text.removeSpan(span);
      }
    }
    catch (IndexOutOfBoundsException e) {}
  }

  private void removeSpans(Object[] s) {
    try {
      for (Object span : s)
        text.removeSpan(span);
    }
    catch (IndexOutOfBoundsException e) {}
  }

  private void setSpanSafe(Object span, int start, int end, int flags) {
    try {
      text.setSpan(span, start, end, flags);
    }
    catch (IndexOutOfBoundsException e) { }
  }

  /**
   * Highlights the tokens starting at the
   * span around the specified position.
   */
  public void highlight(int cursorPos) {
    // Starts relexing at the start of the region that contains the cursor, or at 0 when no region
    // does.
    int start = 0;
    
    // Find an existing span around the cursor
    Object[] s = text.getSpans(cursorPos, cursorPos, SyntaxSpan.class);
    if (s.length > 0)
      start = text.getSpanStart(s[0]);
    // Remove the existing span
    removeSpans(s);

    lexer.setInput(text, start, text.length() - start); 
    
    int markerEnd;
    int next;
    // Stops once a token ends exactly on the next existing region boundary, because the regions
    // after it are unchanged. A continue inside the switch still evaluates this condition.
    do {
      int type = lexer.nextToken();
      int from = lexer.getStart();
      int length = lexer.getLength();
      int markerStart = from;

      // End of input
      if (type == 3) {
        return;
      }

      markerEnd = markerStart + length;

      // Remove any marker span in this token
      clearSpansOfType(markerStart, length, MarkerSpan.class);

      // Next span boundary after this token
      next = text.nextSpanTransition(markerEnd - 1,
        Integer.MAX_VALUE, SyntaxSpan.class);

      int color = 0;
      switch (type) {
        case 0: // plain text
          // A plain region gets a boundary span first, and then token colors from the finer
          // tokenizer.
          markPlainText(from, length);
          highlightTokens(from, length);
          continue;
        case 1: // string
          color = stringColor;
          break;
        case 2: // comment
          clearSpansOfType(markerStart, length, HighlightSpan.class);
          color = commentColor;
          break;
        default:
          continue;
      }
      
      setColorSpan(markerStart, length, color);
    } while (next != markerEnd);
  }
}
