/*
 * Deep-copies objects by round-tripping them through JSON with one shared Gson, and turns loose
 * JSON trees into plain Java values. convertElement maps each JSON kind to Long, Double, Boolean,
 * String, ArrayList or LinkedHashMap, and hands children back to the caller's deserialization
 * context so nested values get the same treatment. type builds a ParameterizedType by hand so Gson
 * can read generic lists whose element class is only known at run time.
 */
package com.talreria.open.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.GsonDeserializerAdapter;

public class GsonUtils<T> {
    private static final Gson sGson;

    // Gson instance with GsonDeserializerAdapter registered for Object
    static {
        sGson = new GsonBuilder().registerTypeAdapter(Object.class, new GsonDeserializerAdapter()).create();
    }

    public static <T> T clone(Object obj, T t) {
        // Only the runtime class of t is used, never its contents, so the copy is a fresh object
        // of exactly that class; fields declared as Object are read back through the adapter
        // registered for Object.
        return (T) sGson.fromJson(sGson.toJson(obj), t.getClass());
    }

    public static <T> List<T> cloneList(Object obj, Class<?> cls) {
        // type(List.class, cls) stands for List<cls>, so elements are rebuilt as cls rather than
        // as Object.
        return sGson.fromJson(sGson.toJson(obj), type(List.class, cls));
    }

    private static Object convertElement(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext) {
        // Throws NullPointerException when jsonElement is null, before any branch runs.
        jsonElement.getClass();
        if (jsonElement instanceof JsonPrimitive) {
            JsonPrimitive asJsonPrimitive = jsonElement.getAsJsonPrimitive();
            if (asJsonPrimitive.isNumber()) {
                try {
                    // A number becomes a Long only when the long prints back to exactly the JSON
                    // text: 42 gives 42L, but 4.0 truncates to 4 and "4" differs from "4.0", so it
                    // falls through to Double 4.0; 1e3 likewise becomes Double 1000.0.
                    long longValue = asJsonPrimitive.getAsNumber().longValue();
                    if (String.valueOf(longValue).equals(asJsonPrimitive.getAsString())) {
                        return Long.valueOf(longValue);
                    }
                } catch (NumberFormatException unused) {
                }
                return Double.valueOf(asJsonPrimitive.getAsNumber().doubleValue());
            } else if (asJsonPrimitive.isBoolean()) {
                return Boolean.valueOf(asJsonPrimitive.getAsBoolean());
            } else {
                if (asJsonPrimitive.isString()) {
                    return asJsonPrimitive.getAsString();
                }
            }
        } else if (jsonElement instanceof JsonArray) {
            ArrayList arrayList = new ArrayList();
            if (jsonElement instanceof JsonArray) {
                Iterator<JsonElement> it = ((JsonArray) jsonElement).iterator();
                while (it.hasNext()) {
                    // Each element is deserialized as Object, so nested arrays and objects recurse
                    // through whatever adapter Gson holds for Object.
                    arrayList.add(deserializationContext.deserialize(it.next(), Object.class));
                }
                return arrayList;
            }
            throw new IllegalStateException("Not a JSON Array: " + jsonElement);
        } else if (jsonElement instanceof JsonObject) {
            // LinkedHashMap keeps the keys in the order they appear in the JSON object.
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            if (jsonElement instanceof JsonObject) {
                Iterator<Map.Entry<String, JsonElement>> entries = ((JsonObject) jsonElement).entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, JsonElement> entry = entries.next();
                    linkedHashMap.put(entry.getKey(), deserializationContext.deserialize(entry.getValue(), Object.class));
                }
                return linkedHashMap;
            }
            throw new IllegalStateException("Not a JSON Object: " + jsonElement);
        }
        // Reached for JsonNull, so JSON null maps to Java null.
        return null;
    }

    public static Object deserializeElement(JsonElement jsonElement, Type type, JsonDeserializationContext deserializationContext) {
        return convertElement(jsonElement, type, deserializationContext);
    }

    public static Gson getInstance() {
        return sGson;
    }

    public static Set<String> parseStringSet(String json) {
        // The anonymous TypeToken subclass captures Set<String>, which a plain Class cannot
        // express.
        Type type = new TypeToken<Set<String>>() {
        }.getType();
        return sGson.fromJson(json, type);
    }

    public static ParameterizedType type(final Class<?> cls, final Type... typeArr) {
        // getOwnerType returns null for a top-level type, and typeArr supplies the arguments in
        // order, e.g. type(Map.class, String.class, Long.class) for Map<String, Long>.
        return new ParameterizedType() {
            @Override
            public Type[] getActualTypeArguments() {
                return typeArr;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }

            @Override
            public Type getRawType() {
                return cls;
            }
        };
    }
}
