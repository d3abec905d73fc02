/*
 * Draws runs of text cells with a monospace Android Paint whose metrics are measured once in the
 * constructor. For one run, draw paints a background rectangle over its columns, an optional
 * cursor, then the glyphs in the foreground colour, with the chars under the cursor in a separate
 * colour. Colour indices taken from the flags pick entries in the colors table.
 */
package app.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

class PaintTextRenderer extends TextRenderer {

    private static final char[] MEASURE_TEXT = new char[] { 'X' };

    private float charWidth;

    private int lineHeight;

    private int lineSpan;

    private int ascent;

    private Paint paint;

    public PaintTextRenderer(int textDp, ContrastPalette palette) {
        super(palette);

        paint = new Paint();

        paint.setTypeface(Typeface.MONOSPACE);
        paint.setAntiAlias(true);
        paint.setTextSize(textDp);
        lineHeight = (int) Math.ceil(paint.getFontSpacing());
        ascent = (int) Math.ceil(paint.ascent());
        // Android's ascent is negative, so lineSpan is the part of the line below the baseline:
        // spacing 18.4 and ascent -14.8 give lineHeight 19, ascent -14 and lineSpan 5.
        lineSpan = lineHeight + ascent;

        // One measured 'X' serves as the cell width, which holds because the face is monospace.
        charWidth = paint.measureText(MEASURE_TEXT, 0, 1);
    }

    @Override
    public int getLineHeight() {
        return lineHeight;
    }

    @Override
    public int getLineSpan() {
        return lineSpan;
    }

    @Override
    public float getCharWidth() {
        return charWidth;
    }

    @Override
    public void draw(Canvas canvas, float rootX, float rootY,
	                 int dcOrigin, int dcLength, char[] chars, int offset, int count, boolean selected,
                     int flags, int dcCursor, int cIdxStart, int cIdxCount,
                     int cursorWidth, int cursorColor) {
        int fg = FlagEntry.foreground(flags);
        int bg = FlagEntry.background(flags);
        int effects = FlagEntry.style(flags);
        final int primary;
        int secondary;

        // --- swap fg/bg if reversed
        if (reversed ^ (effects & 0x12) != 0) {
            primary = bg;
            secondary = fg;
        } else {
            primary = fg;
            secondary = bg;
        }

        if (selected) {
            secondary = 259;
        }

        // --- bright background
        if ((effects & 8) != 0 && secondary < 8) {
            secondary += 8;
        }

        // --- draw bg
        paint.setColor(colors[secondary]);
        float xl = rootX + dcOrigin * charWidth;
        // ascent minus lineSpan always equals -lineHeight, so the rectangle covers exactly one
        // line height above rootY, and text sits lineSpan above rootY.
        float y = rootY + ascent - lineSpan;
        float xr = xl + dcLength * charWidth;
        float yb = rootY;
        canvas.drawRect(xl, y, xr, yb, paint);

        boolean drawCursor = dcOrigin <= dcCursor && dcCursor < dcOrigin + dcLength;
        float cursorBeginX = 0f;
        if (drawCursor) {
            cursorBeginX = rootX + dcCursor * charWidth;
            drawCursor(canvas, (int)cursorBeginX, rootY, cursorWidth * charWidth, lineHeight, cursorColor);
        }

        // --- paint fg characters
        boolean invisible = (effects & 0x20) != 0;
        if (!invisible) {
            boolean bold = (effects & 1) != 0;
            boolean underline = (effects & 4) != 0;
            if (bold) {
                paint.setFakeBoldText(true);
            }
            if (underline) {
                paint.setUnderlineText(true);
            }
            int fgColor;
            // Bold text in one of the first eight colours is shown with the entry eight higher.
            if (primary < 8 && bold) {
                fgColor = colors[primary + 8];
            } else {
                fgColor = colors[primary];
            }
            paint.setColor(fgColor);
            if (drawCursor) {
                // Splits the run around the cursor: offset 10, count 6, cIdxStart 12 and cIdxCount
                // 1 give two chars in the normal colour, one in colour 258 and three after the
                // cursor width.
                int cIdxHighlight = cIdxStart - offset;
                int cIdxEnd = count - (cIdxHighlight + cIdxCount);
                if (cIdxHighlight > 0) {
                    canvas.drawText(chars, offset, cIdxHighlight, xl, yb - lineSpan, paint);
                }
                paint.setColor(colors[258]);
                canvas.drawText(chars, cIdxStart, cIdxCount, cursorBeginX, yb - lineSpan, paint);
                if (cIdxEnd > 0) {
                    paint.setColor(fgColor);
                    canvas.drawText(chars, cIdxStart + cIdxCount, cIdxEnd, cursorBeginX + cursorWidth * charWidth, yb - lineSpan, paint);
                }
            } else {
                canvas.drawText(chars, offset, count, xl, yb - lineSpan, paint);
            }
            // Bold and underline are switched off again because the same Paint is reused for every
            // run.
            if (bold) {
                paint.setFakeBoldText(false);
            }
            if (underline) {
                paint.setUnderlineText(false);
            }
        }
    }
}
