/*
 * Adapts the m4 map to the ll base class by forwarding each operation to it, with entry-level
 * reads and writes done directly on m4's array c. Entry i occupies two adjacent slots, so b and i
 * turn an entry index into an array index by doubling it.
 */
package unnamed;

import java.util.Map;

public final class ArrayMapCollection extends ll<Object, Object> {
    public final m4 map;

    public ArrayMapCollection(m4 map) {
        this.map = map;
    }

    @Override
    public final void a() {
        this.map.clear();
    }

    @Override
    public final Object b(int i, int i2) {
        // With i = 3, i2 = 0 reads c[6] and i2 = 1 reads c[7].
        return this.map.c[(i << 1) + i2];
    }

    @Override
    public final Map<Object, Object> c() {
        return this.map;
    }

    @Override
    public final int d() {
        return this.map.d;
    }

    @Override
    public final int e(Object obj) {
        return this.map.e(obj);
    }

    @Override
    public final int f(Object obj) {
        return this.map.g(obj);
    }

    @Override
    public final void g(Object obj, Object obj2) {
        this.map.put(obj, obj2);
    }

    @Override
    public final void h(int i) {
        this.map.i(i);
    }

    @Override
    public final Object i(int i, Object obj) {
        m4 arrayMap = this.map;
        // Values sit at odd indices of the backing array
        int i2 = (i << 1) + 1;
        Object[] array = arrayMap.c;
        // The value is replaced in place and the previous one returned; for example, i = 2 reads
        // and overwrites c[5].
        Object old = array[i2];
        array[i2] = obj;
        return old;
    }
}
