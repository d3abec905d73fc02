/*
 * Fixed-length int array stored as three little-endian bytes per entry; the byte storage is
 * allocated only once a non-default value is set or a partial copy needs it, and until then every
 * entry reads as the default.
 */
package app.text;

final class PackedIntArray {

    private byte[] data;
    private int defaultValue;
    private int length;

    private void allocate() {
        data = new byte[length * 3];
        for (int i = 0; i < length; i++) {
            writePacked(i, defaultValue);
        }
    }

    /**
     * Only the low 24 bits are kept and read back without sign, so writing -1 returns 0xFFFFFF.
     */
    private int readPacked(int i) {
        i *= 3;
        return
                  (data[i] & 0xFF)
                | (data[i + 1] & 0xFF) << 8
                | (data[i + 2] & 0xFF) << 16;
    }

    private void writePacked(int i, int value) {
        i *= 3;
        data[i] = (byte) (value & 0xFF);
        data[i + 1] = (byte) ((value >> 8) & 0xFF);
        data[i + 2] = (byte) ((value >> 16) & 0xFF);
    }

    PackedIntArray(int defaultValue, int length) {
        this.defaultValue = defaultValue;
        this.length = length;
    }

    void copyTo(int thisBegin, PackedIntArray that, int thatBegin, int length) {
        // Copying a whole unallocated array into another unallocated one only transfers the
        // default value, with no allocation.
        if (this.data == null && that.data == null && thisBegin == 0 && thatBegin == 0 && length == this.length) {
            that.defaultValue = this.defaultValue;
        } else {
            this.ensureAllocated();
            that.ensureAllocated();
            System.arraycopy(this.data, thisBegin * 3, that.data, thatBegin * 3, length * 3);
        }
    }

    void ensureAllocated() {
        if (data == null) {
            allocate();
        }
    }

    int get(int index) {
        return data == null ? defaultValue : readPacked(index);
    }

    void set(int index, int value) {
        if (value == defaultValue && data == null) {
            return;
        } else {
            ensureAllocated();
        }
        writePacked(index, value);
    }
}
