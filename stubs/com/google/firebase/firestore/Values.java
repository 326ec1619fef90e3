// Part of the Cloud Firestore stand-in (no counterpart in the real library): value handling of
// the in-memory store — deep copies in Firestore's stored types, deep merge, field paths,
// ordering, and the mapping of documents onto model objects for toObject.
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Values {
    private Values() {}

    /** Deep copy: maps to HashMap, lists to ArrayList, integral numbers to Long, others to Double. */
    static Object copy(Object v) {
        if (v instanceof Map) {
            HashMap<String, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return m;
        }
        if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(copy(o));
            return l;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v;
    }

    /** Merges src into dst; nested maps are merged field by field. */
    @SuppressWarnings("unchecked")
    static void merge(Map<String, Object> dst, Map<String, Object> src) {
        for (Map.Entry<String, Object> e : src.entrySet()) {
            Object old = dst.get(e.getKey());
            if (old instanceof Map && e.getValue() instanceof Map) merge((Map<String, Object>) old, (Map<String, Object>) e.getValue());
            else dst.put(e.getKey(), e.getValue());
        }
    }

    /** The value at a dotted field path, or null. */
    static Object get(Map<String, Object> data, String path) {
        Object v = data;
        for (String part : path.split("\\.")) v = v instanceof Map ? ((Map<?, ?>) v).get(part) : null;
        return v;
    }

    /** Orders null first, then booleans, numbers, dates, strings, references, geopoints, others. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || a == null) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof DocumentReference) return ((DocumentReference) a).getPath().compareTo(((DocumentReference) b).getPath());
        if (a instanceof GeoPoint) {
            c = Double.compare(((GeoPoint) a).getLatitude(), ((GeoPoint) b).getLatitude());
            return c != 0 ? c : Double.compare(((GeoPoint) a).getLongitude(), ((GeoPoint) b).getLongitude());
        }
        // Lists and maps fall to the last rank and compare by toString here, whereas Firestore
        // orders arrays and then maps after geopoints, comparing them by their contents.
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b); // Boolean, Date, String
        return a.toString().compareTo(b.toString());
    }

    private static int rank(Object v) {
        Class<?>[] order = {Boolean.class, Number.class, Date.class, String.class, DocumentReference.class, GeoPoint.class};
        if (v == null) return 0;
        for (int i = 0; i < order.length; i++) if (order[i].isInstance(v)) return i + 1;
        return order.length + 1;
    }

    /** Builds valueType through its no-arg constructor and feeds each stored field to its setter. */
    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        try {
            Constructor<T> constructor = valueType.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Only public setters receive values, and public fields are left unset here, unlike
            // Firestore's mapper, which fills them too.
            for (Method m : valueType.getMethods()) {
                String name = m.getName();
                if (!name.startsWith("set") || name.length() < 4 || m.getParameterTypes().length != 1) continue;
                PropertyName p = m.getAnnotation(PropertyName.class);
                String field = p != null ? p.value() : Character.toLowerCase(name.charAt(3)) + name.substring(4);
                if (!data.containsKey(field)) continue;
                Object v = convert(data.get(field), m.getGenericParameterTypes()[0]);
                if (v != null || !m.getParameterTypes()[0].isPrimitive()) m.invoke(object, v);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not map document onto " + valueType.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Type type) {
        Class<?> c = raw(type);
        if (v instanceof Number) {
            Number n = (Number) v;
            // A long outside the int range is truncated silently here, where Firestore's mapper
            // throws on such a value.
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
        } else if (v instanceof Map) {
            if (!c.isAssignableFrom(HashMap.class)) return toObject((Map<String, Object>) v, c);
            HashMap<Object, Object> m = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(e.getKey(), convert(e.getValue(), typeArg(type, 1)));
            return m;
        } else if (v instanceof List) {
            ArrayList<Object> l = new ArrayList<>();
            for (Object o : (List<?>) v) l.add(convert(o, typeArg(type, 0)));
            return l;
        }
        return v;
    }

    private static Class<?> raw(Type t) {
        if (t instanceof ParameterizedType) return raw(((ParameterizedType) t).getRawType());
        if (t instanceof WildcardType) return raw(((WildcardType) t).getUpperBounds()[0]);
        return t instanceof Class ? (Class<?>) t : Object.class;
    }

    private static Type typeArg(Type t, int i) {
        return t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[i] : Object.class;
    }
}
