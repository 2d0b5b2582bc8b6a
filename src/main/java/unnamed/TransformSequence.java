/*
 * Lazily maps a Kotlin sequence: transform runs on an element only when next is called. Each
 * iterator call starts a fresh source iterator, so iterating twice runs transform twice per
 * element.
 */
package unnamed;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

public final class TransformSequence<T, R> implements Sequence<R> {
    public final Function1<T, R> transform;
    public final Sequence<T> source;

    @SuppressWarnings("unchecked")
    public TransformSequence(Sequence<? extends T> source, Function1<? super T, ? extends R> transform) {
        // Only the source is null-checked here; the casts are unchecked and rely on the generic
        // bounds of the parameters.
        Intrinsics.checkNotNullParameter(source, "sequence");
        this.source = (Sequence<T>) source;
        this.transform = (Function1<T, R>) transform;
    }

    @Override
    public final Iterator<R> iterator() {
        return new TransformIterator();
    }

    public final class TransformIterator implements Iterator<R>, KMappedMarker {
        public final Iterator<T> iterator;

        public TransformIterator() {
            this.iterator = TransformSequence.this.source.iterator();
        }

        @Override // java.util.Iterator
        public final boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override // java.util.Iterator
        public final R next() {
            return (R) TransformSequence.this.transform.invoke(this.iterator.next());
        }

        @Override // java.util.Iterator
        public final void remove() {
            // Always throws, so the mapped view stays read-only even when the source iterator
            // supports removal.
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
