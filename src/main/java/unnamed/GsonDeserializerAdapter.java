package unnamed;

import com.google.gson.internal.bind.TreeTypeAdapter;
import com.talreria.open.util.GsonUtils;

import java.lang.reflect.Type;

/**
 * Delegates tree deserialization to {@link GsonUtils}.
 */
public final class GsonDeserializerAdapter implements ValueDeserializer {

    /**
     * Passes the node, target type and context through unchanged; no conversion happens here.
     */
    @Override
    public final Object deserialize(
            JsonTreeNode jsonElement,
            Type type,
            TreeTypeAdapter.a deserializationContext
    ) {
        return GsonUtils.deserializeElement(jsonElement, type, deserializationContext);
    }
}
