package app.text;

import android.text.AndroidCharacter;

import app.compat.text.CharWidth;

/**
 * The number of display columns of a code point: 0 for a combining mark, 2 for an East Asian
 * wide or full-width character, else 1.
 */
final class CodeWidth {

    static int of(int cp) {
        int type = Character.getType(cp);
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK) {
            return 0;
        }
        if (Character.isSupplementaryCodePoint(cp)) {
            // The ideographic planes 2 and 3 are wide; CharWidth only reads a single char.
            return cp >= 0x20000 && cp <= 0x3fffd ? 2 : 1;
        }
        int width = CharWidth.getWidth((char) cp);
        return width == AndroidCharacter.EAST_ASIAN_WIDTH_WIDE
                || width == AndroidCharacter.EAST_ASIAN_WIDTH_FULL_WIDTH ? 2 : 1;
    }

    /**
     * The width of the code point that starts at chars[index].
     */
    static int at(char[] chars, int index) {
        return of(Character.codePointAt(chars, index));
    }
}
