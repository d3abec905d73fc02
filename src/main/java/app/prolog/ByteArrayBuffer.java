/*
 * Serves bytes from a borrowed array between a read position and a limit, without copying the
 * array; setBytesRange clamps limit to the array length and then position to the limit, so reads
 * always stay inside the array.
 */
package app.prolog;

public class ByteArrayBuffer {
    private static final byte[] EMPTY_BYTES = new byte[0];
    private byte[] buffer = EMPTY_BYTES;
    private int limit;

    private int position;

    public int read(byte[] data, int length) {
        // Copies at most what lies between position and limit, so a call returns 0 once the window
        // is used up. Example: limit 10, position 7, length 5 gives 3.
        int count = Math.min(length, limit - position);
        System.arraycopy(buffer, position, data, 0, count);
        position += count;
        return count;
    }

    public void clear() {
        setBytes(EMPTY_BYTES);
    }

    public void setBytes(byte[] data) {
        setBytesRange(data, 0, data.length);
    }

    public void setBytesRange(byte[] data, int offset, int length) {
        buffer = data;
        position = offset;
        this.limit = offset + length;
        if (limit > buffer.length) {
            limit = buffer.length;
        }
        if (position > limit) {
            position = limit;
        }
    }

    public int setPosition(int position) {
        this.position = position;
        if (this.position > limit) {
            this.position = limit;
        }
        return 0;
    }
}
