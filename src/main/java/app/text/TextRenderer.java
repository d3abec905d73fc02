package app.text;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws runs of terminal cells. colors holds the 256 indexed colors, then 256 the default
 * foreground, 257 the default background, 258 the text under the cursor and 259 the selection
 * background, taken from the palette's first, second, chosen and default colors.
 */
abstract class TextRenderer {

    protected boolean reversed;

    int[] colors = new int[260];

    private final Paint cursorPaint = new Paint();

    TextRenderer(ContrastPalette palette) {
        // The 16 basic colors: bit 0 red, bit 1 green, bit 2 blue; 8-15 are the bright ones.
        for (int i = 0; i < 16; i++) {
            int on = i < 8 ? 0xaa : 0xff;
            int off = i < 8 ? 0 : 0x55;
            colors[i] = 0xff000000 | ((i & 1) != 0 ? on : off) << 16
                    | ((i & 2) != 0 ? on : off) << 8 | ((i & 4) != 0 ? on : off);
        }
        // 16-231 are a 6x6x6 color cube, 232-255 a gray ramp.
        for (int i = 16; i < 232; i++) {
            int n = i - 16;
            colors[i] = 0xff000000 | cubeLevel(n / 36) << 16 | cubeLevel(n / 6 % 6) << 8 | cubeLevel(n % 6);
        }
        for (int i = 232; i < 256; i++) {
            int gray = 8 + (i - 232) * 10;
            colors[i] = 0xff000000 | gray << 16 | gray << 8 | gray;
        }
        colors[256] = palette.getFirst();
        colors[257] = palette.getSecond();
        colors[258] = palette.getChosen();
        colors[259] = palette.getDefault();
    }

    private static int cubeLevel(int step) {
        return step == 0 ? 0 : 55 + step * 40;
    }

    /**
     * Fills the cursor cell, whose bottom edge lies on the baseline row y.
     */
    protected void drawCursor(Canvas canvas, int x, float y, float width, int height, int color) {
        cursorPaint.setColor(color);
        canvas.drawRect(x, y - height, x + width, y, cursorPaint);
    }

    public abstract int getLineHeight();

    public abstract int getLineSpan();

    public abstract float getCharWidth();

    public abstract void draw(Canvas canvas, float rootX, float rootY,
                              int dcOrigin, int dcLength, char[] chars, int offset, int count, boolean selected,
                              int flags, int dcCursor, int cIdxStart, int cIdxCount,
                              int cursorWidth, int cursorColor);
}
