/*
 * A copy-on-write set of listeners. add, remove and clear are synchronized, and each change builds
 * a new array that is published through a volatile field. iterator and isEmpty read the current
 * array without locking. An iterator walks the array it was handed, so listeners added or removed
 * during a dispatch loop do not change that loop. Duplicates are rejected by equals, or by
 * reference identity in mode 1.
 */
package app.common;

import java.util.Iterator;
import java.util.NoSuchElementException;

@SuppressWarnings("unused")
public class ListenerList<E> implements Iterable<E>
{
    /**
     * Walks a fixed array. remove throws, so every change has to go through the list's own
     * methods.
     */
    private static class SnapshotIterator<E> implements Iterator<E> 
    {
        private final Object[] snapshot;
        private int index;

        public SnapshotIterator(final Object[] snapshot) 
        {
            this.snapshot = snapshot;
        }

        @Override
        public boolean hasNext() 
        {
            return index < snapshot.length;
        }

        @SuppressWarnings("unchecked")
        @Override
        public E next() 
        {
            if (index >= snapshot.length)
                throw new NoSuchElementException();
            
            return (E) snapshot[index++];
        }

        @Override
        public void remove() 
        {
            throw new UnsupportedOperationException();
        }
    }

    private static final Object[] EMPTY_ARRAY = new Object[0];

    /**
     * Never null. An array stored here is not modified after it is published, which is what lets
     * readers skip the lock.
     */
    private volatile Object[] elements = EMPTY_ARRAY;
    private final boolean identity;
    
    public ListenerList() 
    {
    	this(0);
    }

    /**
     * Mode 0 compares listeners with equals and mode 1 with ==. Any other value throws
     * IllegalArgumentException.
     */
    public ListenerList(int mode) 
    {
    	if (mode != 0 && mode != 1)
    		throw new IllegalArgumentException();
    	
        this.identity = mode == 1;
    }

    public synchronized void add(E listener) 
    {
        if (listener == null)
            throw new IllegalArgumentException();

        final Object[] oldElements = elements;

        final int n = oldElements.length;
        for (int i = 0; i < n; i++) 
        {
            final Object element = oldElements[i];
            // A listener that is already present leaves the list unchanged, so adding it twice
            // does not lead to double delivery.
            if (identity ? listener == element : listener.equals(element))
            	return;
        }

        final Object[] newElements = new Object[n + 1];
        System.arraycopy(oldElements, 0, newElements, 0, n);
        newElements[n] = listener;
        elements = newElements;
    }

    public synchronized void remove(final Object listener) 
    {
        if (listener == null)
            throw new IllegalArgumentException();

        final Object[] oldElements = elements;
        final int oldSize = oldElements.length;
        for (int i = 0; i < oldSize; i++) 
        {
            final Object element = oldElements[i];
            if (identity ? listener == element : listener.equals(element)) 
            {
                if (oldSize == 1) 
                    elements = EMPTY_ARRAY;
                else 
                {
                    // Copies the elements on either side of index i. For [a, b, c], removing b
                    // first copies a, then moves c to index 1.
                    final Object[] newElements = new Object[oldSize - 1];
                    System.arraycopy(oldElements, 0, newElements, 0, i);
                    System.arraycopy(oldElements, i + 1, newElements, i, oldSize - i - 1);
                    this.elements = newElements;
                }
                // Stops at the first match, and add keeps matches unique. Removing a listener that
                // is not present does nothing.
                return;
            }
        }
    }

    public synchronized void clear() 
    {
        elements = EMPTY_ARRAY;
    }

    public boolean isEmpty() 
    {
        return elements.length == 0;
    }

	@Override
    public Iterator<E> iterator() 
    {
        // Captures the current array once, so later changes do not affect this iterator.
        return new SnapshotIterator<>(elements);
    }
}
