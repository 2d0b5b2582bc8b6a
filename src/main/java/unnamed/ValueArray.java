/*
 * Gson JSON array element backed by a list: deepCopy copies each element into a new array, and
 * equality and hash follow the list contents in order.
 */
package unnamed;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Iterator;

public final class ValueArray extends JsonElement implements Iterable<JsonElement> {
    public final ArrayList<JsonElement> values = new ArrayList<>();

    @Override
    public final ValueArray deepCopy() {
        ValueArray copy = new ValueArray();
        for (JsonElement element : values) {
            copy.values.add(element.deepCopy());
        }
        return copy;
    }

    @Override
    public final boolean equals(Object otherObject) {
        // Equal only to another ValueArray holding equal elements in the same order; for example,
        // [1,2] differs from [2,1].
        return otherObject == this ||
                (otherObject instanceof ValueArray &&
                        ((ValueArray)otherObject).values.equals(values));
    }

    @Override
    public final int hashCode() {
        return values.hashCode();
    }

    /**
     * The iterator is the list's own, so calling its remove changes this array.
     */
    public final Iterator<JsonElement> iterator() {
        return values.iterator();
    }
}
