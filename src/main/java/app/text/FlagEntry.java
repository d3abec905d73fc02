package app.text;

/**
 * Decodes a cell style packed into 24 bits (the width PackedIntArray keeps): the foreground color
 * index in bits 15-23, the background color index in bits 6-14 and the effect bits in bits 0-5
 * (1 bold, 2 and 0x10 inverse, 4 underline, 8 bright background, 0x20 invisible).
 */
final class FlagEntry {

    static int foreground(int style) {
        return (style >> 15) & 0x1ff;
    }

    static int background(int style) {
        return (style >> 6) & 0x1ff;
    }

    static int style(int style) {
        return style & 0x3f;
    }
}
