/*
 * Checks a one-column character row and a byte ring buffer of capacity one. The row test writes a
 * base letter and then a combining mark into the same column and expects both chars to be kept.
 * The queue test blocks a writer on the full buffer, then starts a reader that holds the queue's
 * monitor across two reads, so its second read must wait for the writer it has just woken.
 */
package app.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The terminal row of display columns and the blocking byte queue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TextBuffersTest {

    @Test
    public void aCombiningMarkThatGrowsTheRowKeepsItsBaseCharacter() {
        CharSpanBuffer row = new CharSpanBuffer(1);
        row.setCodePoint(0, 'e');
        row.setCodePoint(0, 0x301);
        // After the combining acute accent U+0301 goes into column 0, the row holds two chars: 'e'
        // and then the mark.
        assertEquals("e\u0301", new String(row.getChars(), 0, row.getLength()));
    }

    @Test
    public void aReaderWaitingAfterItFreedABlockedWriterGetsItsByte() throws Exception {
        RingBuffer queue = new RingBuffer(1);
        queue.write(new byte[] {1}, 0, 1);
        Thread writer = new Thread(() -> {
            try {
                queue.write(new byte[] {2}, 0, 1);
            } catch (InterruptedException e) {
            }
        });
        writer.start();
        while (writer.getState() != Thread.State.WAITING) Thread.sleep(5);
        byte[] read = new byte[2];
        // The reader drains the queue and waits for more before the woken writer can run.
        Thread reader = new Thread(() -> {
            try {
                synchronized (queue) {
                    queue.read(read, 0, 1);
                    queue.read(read, 1, 1);
                }
            } catch (InterruptedException e) {
            }
        });
        reader.start();
        // If the second read never receives byte 2, the join gives up after five seconds and the
        // interrupt ends the reader, leaving read[1] at 0.
        reader.join(5000);
        reader.interrupt();
        reader.join();
        assertArrayEquals(new byte[] {1, 2}, read);
    }
}
