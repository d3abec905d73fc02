/*
 * Holds one row of a fixed number of display columns as a char array, with an offset table mapping
 * each column to the char index where its content starts. A double-width character takes two
 * columns sharing one char index, a zero-width code point sits after the chars of its column, and
 * a supplementary code point takes two chars, so char and column positions drift apart.
 * setCodePoint rewrites one column and patches the chars and offsets around it.
 */
package app.text;

class CharSpanBuffer {

    private char[] chars;
    // [0] is the used char length; [i] for i > 0 is column i's char offset minus i
    private short[] offsets;
    private int capacity;

    public CharSpanBuffer(int width) {
        allocate(width);
        char[] c = chars;
        for (int i = 0; i < width; i++) {
            c[i] = ' ';
        }
        offsets[0] = (short) width;
    }

    public CharSpanBuffer(char[] text) {
        allocate(text.length);
        System.arraycopy(text, 0, chars, 0, capacity);
        offsets[0] = (short) text.length;
    }

    private void allocate(int size) {
        capacity = size;
        offsets = new short[capacity];
        // Chars get half again the column count as room for extra chars before setCodePoint has to
        // grow the array by one width.
        chars = new char[(int)(size * 1.5f)];
    }

    /**
     * Slot 0 holds the length, so column 0 always starts at char 0. If offsets[3] is 1, column 3 starts
     * at char 4.
     */
    public int charOffset(int index) {
        if (index == 0) {
            return 0;
        } else {
            return index + offsets[index];
        }
    }

    public char[] getChars() {
        return chars;
    }

    public int getLength() {
        return offsets[0];
    }

    public void setCodePoint(int dcIndex, int codePoint) {
        final int w = capacity;
        if (dcIndex < 0 || dcIndex >= w) {
            throw new IllegalArgumentException();
        }
        char[] c = chars;
        short[] o = offsets;
        int length = o[0];

        // --- old ---
        int cIdx = charOffset(dcIndex);
        int codePointWidthNew = CodeWidth.of(codePoint);
        int codePointWidthOld = CodeWidth.at(c, cIdx);
        // single and double -> last double
        if (codePointWidthNew == 2 && dcIndex == w - 1) {
            codePoint = ' ';
            codePointWidthNew = 1;
        }
        boolean surrogate = false;
        // surrogate is set when this column is the second half of a double-width character, found
        // because the previous column starts at the same char index.
        if (codePointWidthOld == 2 && dcIndex > 0) {
            if (charOffset(dcIndex - 1) == cIdx) {
                surrogate = true;
            }
        }
        // old counts the chars currently owned from cIdx up to the next column's start, or to the
        // used length at the row's end.
        int old;
        if (surrogate && dcIndex + 1 < w) {
            old = charOffset(dcIndex + 1) - cIdx;
        } else if (dcIndex + codePointWidthOld < w) {
            old = charOffset(dcIndex + codePointWidthOld) - cIdx;
        } else {
            old = length - cIdx;
        }
        // --------


        // --- new ---
        int nu = Character.charCount(codePoint);
        // A width-0 code point keeps the existing chars and is written just after them, so only
        // its own chars add to the length.
        if (codePointWidthNew == 0) {
            nu += old;
        }
        int diff = nu - old;
        // --- adjust array
        if (diff > 0) {
            // The tail is shifted right before the new chars are written so the write cannot
            // overwrite it; shrinking is done after the write.
            if (length + diff > c.length) {
                char[] dst = new char[c.length + w];
                System.arraycopy(c, 0, dst, 0, cIdx + old);
                System.arraycopy(c, cIdx + old, dst, cIdx + nu, length - cIdx - old);
                c = dst;
                chars = c;
            } else {
                System.arraycopy(c, cIdx + old, c, cIdx + nu, length - cIdx - old);
            }
        }
        if (codePointWidthNew > 0) {
            Character.toChars(codePoint, c, cIdx);
        } else {
            Character.toChars(codePoint, c, cIdx + old);
        }
        if (diff < 0) {
            System.arraycopy(c, cIdx + old, c, cIdx + nu, length - cIdx - old);
        }
        length += diff;
        if (diff != 0) {
            o[0] = (short) length;
        }


        // --- double -> single
        // -- permitted when previous was in surrogate pair
        if (
            (codePointWidthOld == 2 && codePointWidthNew == 1 ||
                    surrogate && codePointWidthNew == 2)
        ) {
            char[] dst;
            // Breaking a double-width character leaves one column with no char, so a space is
            // inserted: after the new char, or before it when writing into the second half.
            int co = cIdx + nu;
            if (length + 1 > c.length) {
                dst = new char[c.length + w];
                int pos = cIdx + nu;
                if (surrogate) {
                    pos = cIdx;
                }
                System.arraycopy(c, 0, dst, 0, pos);
            } else {
                dst = c;
            }
            if (surrogate) {
                System.arraycopy(c, cIdx, dst, cIdx + 1, length - cIdx);
                dst[cIdx] = ' ';
            } else {
                System.arraycopy(c, co, dst, co + 1, length - co);
                dst[co] = ' ';
            }
            if (dst != c) {
                c = dst;
                chars = c;
            }
            length = (short) (o[0] + 1);
            o[0] = (short) length;
            if (surrogate) {
                o[dcIndex] += 1;
                cIdx += 1;
            } else {
                // For columns A, a double-width D and B in a row of width 4, writing x at column 1
                // gives chars A, x, space, B; o[2] becomes 0 so column 2 maps to the space, and
                // the final loop lifts o[3] from -1 to 0.
                if (dcIndex == 0) {
                    o[1] = (short) (nu - 1);
                } else if (dcIndex + 1 < w) {
                    o[dcIndex + 1] = (short) (o[dcIndex] + nu - 1);
                }
                dcIndex += 1;
            }
            diff += 1;
        }

        // -- single -> double
        // -- permitted when previous was in surrogate pair
        if (
            codePointWidthOld == 1 && codePointWidthNew == 2 ||
            surrogate && codePointWidthNew == 2
        ) {
            // if nixing last, treat as special case
            if (dcIndex == w - 2) {
                // When the new double-width character fills the last two columns, chars past it
                // are cut by setting the length and no later column needs updating.
                o[dcIndex + 1] = (short) (o[dcIndex] - 1);
                o[0] = (short) (cIdx + nu);
                diff = 0;
            } else {
                int co = cIdx + nu;
                codePointWidthOld = CodeWidth.at(c, co);
                int shiftStart;
                // shiftStart counts the chars of the column the new character now covers; diff is
                // added because later offsets are not updated yet.
                if (dcIndex + codePointWidthOld + 1 < w) {
                    shiftStart = charOffset(dcIndex + codePointWidthOld + 1) + diff;
                    shiftStart -= co;
                } else {
                    shiftStart = length - co;
                }
                // If the covered column began a double-width character, its remaining half keeps a
                // single space; otherwise its chars are removed entirely.
                if (codePointWidthOld == 2) {
                    c[co] = ' ';
                    if (shiftStart > 1) {
                        System.arraycopy(c, co + shiftStart, c, co + 1, length - co - shiftStart);
                        diff -= shiftStart - 1;
                        o[0] -= shiftStart - 1;
                    }
                } else {
                    System.arraycopy(c, co + shiftStart, c, co, length - co - shiftStart);
                    diff -= shiftStart;
                    o[0] -= shiftStart;
                }
                if (dcIndex == 0) {
                    o[1] = -1;
                } else {
                    o[dcIndex + 1] = (short) (o[dcIndex] - 1);
                }
                dcIndex += 1;
            }
        }

        if (diff != 0) {
            for (int i = dcIndex + 1; i < w; i++) {
                o[i] += diff;
            }
        }
    }
}
