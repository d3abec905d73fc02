/*
 * Paints an attached EmulatorSession's grid in a monospace font and turns key presses and IME
 * input into UTF-8 bytes written to the session one character per write. The grid size follows the
 * view size and the text size: whenever either changes, updateSize divides the view by the width
 * of "m" and by the font spacing and passes the result to the session. Touches go through a
 * GestureDetector, whose callbacks are forwarded to an optional external listener; a single tap
 * also takes focus. While paused, only the background is painted.
 */
package terminal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Shows the screen of an EmulatorSession and writes the keys typed to it: backspace as 0x7f and
 * Enter as '\r'.
 */
public class TerminalView extends View implements GestureDetector.OnGestureListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener extGestureListener;
    private EmulatorSession session;
    /**
     * Text size times scaledDensity gives pixels.
     */
    private float density = 1f;
    private int textSize = 14;
    private int background = 0xff000000;
    private boolean paused;

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTypeface(Typeface.MONOSPACE);
        gestureDetector = new GestureDetector(context, this);
        // A focusable view can receive key events and an input connection.
        setFocusable(true);
        setFocusableInTouchMode(true);
        applyTextSize();
    }

    public void attachSession(EmulatorSession session) {
        this.session = session;
        // Links both ways, so the session's reader thread can post redraws to this view; the grid
        // is then sized from the current view size.
        session.attachView(this);
        updateSize();
        invalidate();
    }

    public EmulatorSession getTermSession() {
        return session;
    }

    public void setDensity(DisplayMetrics metrics) {
        density = metrics.scaledDensity;
        applyTextSize();
    }

    public void setTextSize(int size) {
        textSize = size;
        applyTextSize();
    }

    public void setColorScheme(TerminalColors colors) {
        // Only the painted background changes here; the session's cell colours are set through its
        // own setColorScheme.
        background = colors.background;
        invalidate();
    }

    public void setExtGestureListener(GestureDetector.OnGestureListener listener) {
        extGestureListener = listener;
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        // onDraw painted only the background while paused, so the grid is resized from the current
        // size and repainted.
        paused = false;
        updateSize();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        requestFocus();
        if (extGestureListener != null)
            extGestureListener.onSingleTapUp(e);
        // Returning true from onDown and onSingleTapUp makes the detector keep reporting the rest
        // of the gesture.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (extGestureListener != null)
            extGestureListener.onDown(e);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (extGestureListener != null)
            extGestureListener.onShowPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return extGestureListener != null && extGestureListener.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (extGestureListener != null)
            extGestureListener.onLongPress(e);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return extGestureListener != null && extGestureListener.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting a text editor lets the soft keyboard attach to this view.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // No suggestions and no fullscreen extract UI, since the typed text goes straight to the
        // program.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // A connection with no editable buffer: each commit or delete is forwarded at once and
        // nothing is kept.
        return new BaseInputConnection(this, false) {
            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // A newline from the IME is sent as '\r', the same as the Enter key.
                sendText(text.toString().replace('\n', '\r'));
                return true;
            }

            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Each character the IME deletes before the cursor becomes one DEL byte;
                // afterLength is not used.
                for (int i = 0; i < beforeLength; i++)
                    sendText("\u007f");
                return true;
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without a session, keys get the default handling.
        if (session == null)
            return super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            sendText("\u007f");
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            sendText("\r");
            return true;
        }
        int ch = event.getUnicodeChar();
        // getUnicodeChar returns 0 for keys with no printable character, which are left to the
        // default handling.
        if (ch == 0)
            return super.onKeyDown(keyCode, event);
        // toChars also covers code points above 0xFFFF, which need two chars.
        sendText(new String(Character.toChars(ch)));
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        if (session == null || paused)
            return;
        // A cell's left edge is column × width of "m", and its baseline is row × font spacing +
        // ascent. With width 10 and spacing 20, row 2, column 3 draws at x 30, y 40 + ascent.
        float charWidth = paint.measureText("m");
        float lineHeight = paint.getFontSpacing();
        float ascent = -paint.ascent();
        session.draw(new EmulatorSession.Painter() {
            @Override
            public void drawRow(int row, char[] text, int[] colors) {
                for (int c = 0; c < text.length; c++) {
                    // Blanks are skipped because the background is already filled.
                    if (text[c] == ' ')
                        continue;
                    paint.setColor(colors[c]);
                    canvas.drawText(text, c, 1, c * charWidth, row * lineHeight + ascent, paint);
                }
            }

            @Override
            public void drawCursor(int row, int column) {
                // The cursor rectangle is drawn after the rows, over its cell.
                paint.setColor(0x80808080);
                canvas.drawRect(column * charWidth, row * lineHeight,
                        (column + 1) * charWidth, (row + 1) * lineHeight, paint);
            }
        });
    }

    /**
     * Splits the UTF-8 bytes into one write per character: a lead byte plus its continuation
     * bytes. For example, "é" is two bytes sent in one write, while "ab" goes as two writes.
     */
    private void sendText(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Each key goes on its own, so that a backspace arrives as a single 0x7f.
        for (int i = 0; i < bytes.length; ) {
            int n = bytes[i] == 0x7f || bytes[i] == '\r' ? 1 : 1 + continuationBytes(bytes, i);
            // The copy gives each write an array of exactly n bytes.
            session.write(Arrays.copyOfRange(bytes, i, i + n), 0, n);
            i += n;
        }
    }

    /**
     * Counts the bytes of form 10xxxxxx that follow index i, stopping at the end of the array.
     */
    private static int continuationBytes(byte[] bytes, int i) {
        int n = 0;
        while (i + n + 1 < bytes.length && (bytes[i + n + 1] & 0xc0) == 0x80)
            n++;
        return n;
    }

    private void applyTextSize() {
        // For example, size 14 at scaledDensity 2.0 gives 28 px.
        paint.setTextSize(textSize * density);
        updateSize();
        invalidate();
    }

    private void updateSize() {
        // Nothing is done until a session is attached and the view has been laid out.
        if (session == null || getWidth() == 0 || getHeight() == 0)
            return;
        // At least one column and one row, so the session never gets an empty grid. A view 360 px
        // wide with "m" 12 px wide gives 30 columns.
        int columns = Math.max(1, (int) (getWidth() / paint.measureText("m")));
        int rows = Math.max(1, (int) (getHeight() / paint.getFontSpacing()));
        session.updateSize(columns, rows);
    }
}
