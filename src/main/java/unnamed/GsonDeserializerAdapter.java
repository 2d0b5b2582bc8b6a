/*
 * Gson deserializer registered for any target type; each call passes the element, the requested
 * type and the context unchanged to one shared helper and returns whatever it produces.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.talreria.open.util.GsonUtils;

import java.lang.reflect.Type;

/**
 * Delegates tree deserialization to {@link GsonUtils}.
 */
public final class GsonDeserializerAdapter implements JsonDeserializer<Object> {

    @Override
    public final Object deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext deserializationContext
    ) {
        // The context is forwarded so the helper can hand nested values back to Gson's registered
        // adapters.
        return GsonUtils.deserializeElement(jsonElement, type, deserializationContext);
    }
}
