// Stand-in for the Firebase Realtime Database (DataSnapshot), with the conversion between plain objects and tree values.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return fromTree(value, type);
    }

    public Object getValue() {
        return value;
    }

    /** Copies a value into the tree's form: maps, strings, booleans, Long or Double numbers. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            return value instanceof Double || value instanceof Float ? (Object) n.doubleValue() : (Object) n.longValue();
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) map.put(String.valueOf(entry.getKey()), child);
            }
        } else {
            try {
                // Only public non-static fields are copied; Firebase's own mapper also reads
                // public getters.
                for (Field field : value.getClass().getFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    Object child = toTree(field.get(value));
                    if (child != null) map.put(field.getName(), child);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object value, Class<T> type) {
        if (value == null) return null;
        if (type == Long.class || type == long.class) return (T) (Long) ((Number) value).longValue();
        if (type == Integer.class || type == int.class) return (T) (Integer) ((Number) value).intValue();
        if (type == Double.class || type == double.class) return (T) (Double) ((Number) value).doubleValue();
        if (type.isInstance(value)) return (T) value;
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                try {
                    // Only public fields receive values, whereas Firebase's mapper also calls
                    // setters.
                    Field field = type.getField(entry.getKey());
                    field.set(object, fromTree(entry.getValue(), field.getType()));
                } catch (NoSuchFieldException e) {
                    // a key with no field is skipped
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't convert to " + type, e);
        }
    }
}
