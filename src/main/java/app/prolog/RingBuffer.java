/*
 * Byte FIFO on a circular array: write appends at tail, read removes from head, and size counts
 * the stored bytes. Each public method synchronizes on the instance. A write that does not fit
 * first calls grow, which copies the content to the start of a larger array.
 */
package app.prolog;

public class RingBuffer {
    private byte[] buffer;
    private int tail = 0;
    private int head = 0;
    private int size = 0;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    private void grow(int minIncrement) {
        int newCapacity = buffer.length;
        do {
            // Grows to about 1.62 times the current size, rounded up to a multiple of
            // minIncrement, and repeats until at least minIncrement bytes are free. Example:
            // capacity 10, size 10, minIncrement 4 gives 10*162/100 = 16, then 19, then 16,
            // leaving 6 free.
            newCapacity = newCapacity * 162 / 100 + minIncrement - 1;
            newCapacity /= minIncrement;
            newCapacity *= minIncrement;
        } while (newCapacity - size < minIncrement);
        byte[] newBuffer = new byte[newCapacity];
        if (head < tail) {
            System.arraycopy(buffer, head, newBuffer, 0, size);
        } else {
            System.arraycopy(buffer, head, newBuffer, 0, buffer.length - head);
            System.arraycopy(buffer, 0, newBuffer, buffer.length - head, tail);
        }
        head = 0;
        tail = size;
        buffer = newBuffer;
    }

    public synchronized boolean isEmpty() {
        return size == 0;
    }

    public synchronized int read(byte[] data, int length) {
        int count = Math.min(length, size);
        // With strict >, a read that ends exactly at the array end takes the split branch, which
        // copies nothing from the front and wraps head to 0.
        if (buffer.length - head > count) {
            System.arraycopy(buffer, head, data, 0, count);
            head += count;
        } else {
            int bytesToEnd = buffer.length - head;
            System.arraycopy(buffer, head, data, 0, bytesToEnd);
            System.arraycopy(buffer, 0, data, bytesToEnd, count - bytesToEnd);
            head = count - bytesToEnd;
        }
        size -= count;
        return count;
    }

    public synchronized void write(byte[] data, int offset, int length) {
        if (buffer.length - size < length) {
            grow(length);
        }
        if (size == 0) {
            System.arraycopy(data, offset, buffer, 0, length);
            tail = length;
            head = 0;
            size = length;
        } else {
            if (tail >= head && buffer.length - tail <= length) {
                System.arraycopy(data, offset, buffer, tail, buffer.length - tail);
                System.arraycopy(data, offset + buffer.length - tail, buffer, 0, length - (buffer.length - tail));
                tail = length - (buffer.length - tail);
                size = size + length;
            } else {
                System.arraycopy(data, offset, buffer, tail, length);
                tail += length;
                size = size + length;
            }
        }
        if (tail == buffer.length) {
            tail = 0;
        }
    }
}
