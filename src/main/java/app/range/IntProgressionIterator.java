package app.range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * An iterator over a progression of values of type `Int`.
 * @property step the number by which the value is incremented on each step.
 */
public final class IntProgressionIterator extends IntIterator {
    private final int finalElement;
    private boolean hasNext;
    private int next;
    private final int step;

    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.finalElement = last;
        if (step > 0) {
            this.hasNext = (first <= last);
        } else {
            this.hasNext = (first >= last);
        }
        // An empty progression parks next on last, so nextInt reaches the finalElement branch and
        // throws. Example: first 5, last 3, step 1 gives hasNext false and next 3.
        this.next = this.hasNext ? first : last;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        // Iteration ends only when next equals last exactly, so last must lie on first plus a
        // whole number of steps.
        if (value == this.finalElement) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else {
            this.next = this.next + this.step;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }
}
