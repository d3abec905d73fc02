/*
 * Fixed-size byte queue shared between threads, with all state guarded by the object's own
 * monitor. read blocks until data exists and write blocks while the buffer is full, and each wakes
 * a waiting peer with notify when it moves the buffer out of the full or empty state. Bytes live
 * from readPos for count bytes, wrapping at the array end.
 */
package app.text;

class RingBuffer {

    private byte[] buffer;
    private int count;
    private int readPos;

    public RingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public int size() {
        synchronized(this) {
            return count;
        }
    }

    public int read(byte[] buffer, int offset, int count)
            throws InterruptedException {
        int done;
        int bufferSize;
        boolean wasFull;

        if (count + offset > buffer.length) {
            throw new IllegalArgumentException(
                    "length + offset > buffer.length");
        }
        if (count < 0) {
            throw new IllegalArgumentException("length < 0");
        }

        if (count == 0) {
            return 0;
        }

        done = 0;

        synchronized (this) {
            while (this.count == 0) {
                wait();
            }
            bufferSize = this.buffer.length;
            wasFull = bufferSize == this.count;
            // A read may take two runs, one to the array end and one from index 0, and stops as
            // soon as the request or the buffer is used up.
            while (count > 0 && this.count > 0) {
                int runLength = Math.min(count,
                        Math.min(bufferSize - readPos, this.count));
                System.arraycopy(this.buffer, readPos, buffer,
                        offset, runLength);
                readPos += runLength;
                if (readPos >= bufferSize) {
                    readPos = 0;
                }
                this.count -= runLength;
                count -= runLength;
                offset += runLength;
                done += runLength;
            }
            if (wasFull) {
                notify();
            }
        }

        return done;
    }

    public int write(byte[] buffer, int offset, int count)
            throws InterruptedException {
        int available;
        int written;
        int bufferSize;
        int writePos;
        boolean wasEmpty;

        if (count + offset > buffer.length) {
            throw new IllegalArgumentException(
                    "length + offset > buffer.length");
        }
        if (count < 0) {
            throw new IllegalArgumentException("length < 0");
        }

        if (count == 0) {
            return 0;
        }

        synchronized (this) {
            bufferSize = this.buffer.length;
            while (bufferSize == this.count) {
                this.wait();
            }
            wasEmpty = this.count == 0;

            writePos = readPos + this.count;
            // With capacity 8, readPos 6 and count 4 the free space wraps: writePos becomes 2 and
            // available 4.
            if (writePos >= bufferSize) {
                writePos -= bufferSize;
                available = readPos - writePos;
            } else {
                available = bufferSize - writePos;
            }

            // One contiguous run per call, so the return can be below count: with readPos 2 and
            // count 3, only 3 bytes fit before the array end.
            written = Math.min(available, count);
            System.arraycopy(buffer, offset, this.buffer, writePos,
                    written);
            this.count += written;
            if (wasEmpty) {
                notify();
            }
        }

        return written;
    }
}
