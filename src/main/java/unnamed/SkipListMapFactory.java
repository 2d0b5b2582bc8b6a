/*
 * Factory whose create call returns a new, empty ConcurrentSkipListMap typed as Object.
 */
package unnamed;

import java.util.concurrent.ConcurrentSkipListMap;

public final class SkipListMapFactory implements Factory<Object> {
    @Override
    public final Object create() {
        return new ConcurrentSkipListMap<>();
    }
}
