/*
 * Read-only iterator over a non-null array. It walks the elements by advancing index and rejects
 * remove.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ArrayIterator<T> implements Iterator<T>, IteratorMarker {
    public int index;

    @Override
    public final boolean hasNext() {
        return this.index < this.items.length;
    }

    @Override
    public final T next() {
        try {
            T[] items = this.items;
            int i = this.index;
            this.index = i + 1;
            return items[i];
        } catch (ArrayIndexOutOfBoundsException e) {
            // A failed next() rolls index back so it stays at items.length and hasNext keeps
            // returning false. For example, a 2-element array still has index 2 after a failed
            // third call.
            this.index--;
            throw new NoSuchElementException(e.getMessage());
        }
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final T[] items;

    public ArrayIterator(T[] items) {
        ei.e(items, "array");
        this.items = items;
    }
}
