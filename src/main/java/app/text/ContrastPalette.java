/*
 * Holds two colours plus a chosen colour and a fallback; with two colours the chosen one is picked
 * by weighted distance from a fixed fallback, while a four-entry array supplies chosen and
 * fallback directly.
 */
package app.text;

public class ContrastPalette {

    private int first;
    private int second;
    private int chosen;
    private int fallback;

    public ContrastPalette(int first, int second) {
        this.first = first;
        this.second = second;
        chooseContrast();
    }

    public ContrastPalette(int[] colors) {
        int n = colors.length;
        if (colors.length != 2 && colors.length != 4) {
            throw new IllegalArgumentException();
        }
        this.first = colors[0];
        this.second = colors[1];
        if (n == 2) {
            chooseContrast();
        } else {
            this.chosen = colors[2];
            this.fallback = colors[3];
        }
    }

    private static int channelDiff(int a, int b, int channel) {
        a = channelValue(a, channel);
        b = channelValue(b, channel);
        return Math.abs(a - b);
    }

    private static int colorDistance(int rgb1, int rgb2) {
        return channelDiff(rgb1, rgb2, 0) * 3 + channelDiff(rgb1, rgb2, 1) * 5 + channelDiff(rgb1, rgb2, 2);
    }

    private static int channelValue(int rgb, int channel) {
        // Channel 0 reads bits 16 to 23 and channel 2 bits 0 to 7, so alpha never counts.
        return rgb >> (2 - channel) * 8 & 0xFF;
    }

    private void chooseContrast() {
        this.fallback = 0xff808080;
        // first wins unless second is more than twice as far from the fallback: first 0xff000000
        // scores 1152, doubled 2304, against 1143 for 0xffffffff, so first is kept.
        chosen = colorDistance(first, fallback) * 2 >= colorDistance(second, fallback) ?
                first : second;
    }

    public int getSecond() {
        return second;
    }

    public int getDefault() {
        return fallback;
    }

    public int getChosen() {
        return chosen;
    }

    public int getFirst() {
        return first;
    }
}
