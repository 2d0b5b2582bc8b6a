package com.talreria.open.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.Excluder;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.internal.sql.SqlTypesSupport;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.DeserializationContext;
import unnamed.FieldNamingStrategy;
import unnamed.GsonDeserializerAdapter;
import unnamed.InstanceCreator;
import unnamed.JsonElement;
import unnamed.JsonObject;
import unnamed.JsonPrimitive;
import unnamed.JsonSerializer;
import unnamed.LongPolicy;
import unnamed.NumberPolicy;
import unnamed.SingleTypeAdapterFactory;
import unnamed.TypeAdapterFactory;
import unnamed.TypeReference;
import unnamed.ValueArray;

public class GsonUtils<T> {
    private static final Gson sGson;

    // Gson instance with GsonDeserializerAdapter registered for Object
    static {
        Excluder excluder = Excluder.DEFAULT;
        LongPolicy longPolicy = LongPolicy.DEFAULT;
        FieldNamingStrategy namingStrategy = FieldNamingStrategy.IDENTITY;
        HashMap instanceCreators = new HashMap<>();
        ArrayList factories = new ArrayList<>();
        ArrayList hierarchyFactories = new ArrayList<>();
        NumberPolicy objectToNumberPolicy = NumberPolicy.DOUBLE;
        NumberPolicy numberToNumberPolicy = NumberPolicy.LAZILY_PARSED_NUMBER;
        LinkedList reflectionFilters = new LinkedList<>();
        GsonDeserializerAdapter deserializer = new GsonDeserializerAdapter();
        boolean isSerializer = (Object) deserializer instanceof JsonSerializer;
        if ((Object) deserializer instanceof InstanceCreator) {
            instanceCreators.put(Object.class, (InstanceCreator) (Object) deserializer);
        }
        factories.add(TreeTypeAdapter.newFactoryWithMatchRawType(TypeReference.get((Type) Object.class), deserializer));
        if ((Object) deserializer instanceof TypeAdapter) {
            TypeReference objectType = TypeReference.get((Type) Object.class);
            TypeAdapter adapter = (TypeAdapter) (Object) deserializer;
            TypeAdapterFactory unusedFactory = TypeAdapters.a;
            factories.add(new SingleTypeAdapterFactory(objectType, adapter));
        }
        int size = factories.size();
        int capacity = hierarchyFactories.size() + size + 3;
        ArrayList allFactories = new ArrayList<>(capacity);
        allFactories.addAll(factories);
        Collections.reverse(allFactories);
        ArrayList reversedHierarchyFactories = new ArrayList<>(hierarchyFactories);
        Collections.reverse(reversedHierarchyFactories);
        allFactories.addAll(reversedHierarchyFactories);
        boolean supportsSqlTypes = SqlTypesSupport.SUPPORTS_SQL_TYPES;
        HashMap instanceCreatorsCopy = new HashMap<>(instanceCreators);
        ArrayList factoriesCopy = new ArrayList<>(factories);
        ArrayList hierarchyFactoriesCopy = new ArrayList<>(hierarchyFactories);
        ArrayList reflectionFiltersCopy = new ArrayList<>(reflectionFilters);
        sGson = new Gson(excluder, namingStrategy, instanceCreatorsCopy, true, true, longPolicy, factoriesCopy,
                hierarchyFactoriesCopy, allFactories, objectToNumberPolicy, numberToNumberPolicy, reflectionFiltersCopy);
    }

    public static <T> T clone(Object obj, T t) {
        return (T) sGson.fromJson(sGson.toJson(obj), t.getClass());
    }

    public static <T> List<T> cloneList(Object obj, Class<?> cls) {
        return sGson.fromJson(sGson.toJson(obj), type(List.class, cls));
    }

    private static Object convertElement(JsonElement jsonElement, Type type, DeserializationContext deserializationContext) {
        jsonElement.getClass();
        if (jsonElement instanceof JsonPrimitive) {
            JsonPrimitive asJsonPrimitive = jsonElement.getAsJsonPrimitive();
            Serializable obj = asJsonPrimitive.value;
            if (obj instanceof Number) {
                try {
                    long parseLong = obj instanceof Number ? asJsonPrimitive.getAsNumber().longValue() : Long.parseLong(asJsonPrimitive.getAsString());
                    if (String.valueOf(parseLong).equals(asJsonPrimitive.getAsString())) {
                        return Long.valueOf(parseLong);
                    }
                } catch (NumberFormatException unused) {
                }
                return obj instanceof Number ? Double.valueOf(asJsonPrimitive.getAsNumber().doubleValue()) : Double.valueOf(Double.parseDouble(asJsonPrimitive.getAsString()));
            } else if (obj instanceof Boolean) {
                return Boolean.valueOf(asJsonPrimitive.getAsBoolean());
            } else {
                if (obj instanceof String) {
                    return asJsonPrimitive.getAsString();
                }
            }
        } else if (jsonElement instanceof ValueArray) {
            ArrayList arrayList = new ArrayList();
            if (jsonElement instanceof ValueArray) {
                Iterator<JsonElement> it = ((ValueArray) jsonElement).values.iterator();
                while (it.hasNext()) {
                    arrayList.add(((TreeTypeAdapter.a) deserializationContext).a(it.next()));
                }
                return arrayList;
            }
            throw new IllegalStateException("Not a JSON Array: " + jsonElement);
        } else if (jsonElement instanceof JsonObject) {
            LinkedHashMap linkedHashMap = new LinkedHashMap();
            if (jsonElement instanceof JsonObject) {
                Iterator<Map.Entry<String, JsonElement>> it2 = ((JsonObject) jsonElement).members.entrySet().iterator();
                while (it2.hasNext()) {
                    Map.Entry<String, JsonElement> entry = it2.next();
                    linkedHashMap.put(entry.getKey(), ((TreeTypeAdapter.a) deserializationContext).a(entry.getValue()));
                }
                return linkedHashMap;
            }
            throw new IllegalStateException("Not a JSON Object: " + jsonElement);
        }
        return null;
    }

    public static Object deserializeElement(JsonElement jsonElement, Type type, TreeTypeAdapter.a deserializationContext) {
        return convertElement(jsonElement, type, deserializationContext);
    }

    public static Gson getInstance() {
        return sGson;
    }

    public static Set<String> parseStringSet(String str) {
        Type type2 = new TypeReference<Set<String>>() {
        }.getType();
        return (Set) sGson.fromJson(str, type2);
    }

    public static ParameterizedType type(final Class<?> cls, final Type... typeArr) {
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
