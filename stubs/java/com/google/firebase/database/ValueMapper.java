// Stand-in for Firebase Realtime Database's class mapping: app objects to plain data (bean getters,
// isX getters, public fields) and back (no-argument constructor, then setters or public fields).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class ValueMapper {
    private ValueMapper() {
    }

    /** Converts a value to plain data: null, String, Boolean, Long, Double or a TreeMap of those. */
    static Object toPlain(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Double || o instanceof Float) return ((Number) o).doubleValue();
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Collection || o.getClass().isArray()) {
            throw new DatabaseException("Lists and arrays are not supported here: " + o.getClass().getName());
        }
        TreeMap<String, Object> map = new TreeMap<>();
        try {
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!(e.getKey() instanceof String)) throw new DatabaseException("Map keys must be Strings");
                    map.put((String) e.getKey(), toPlain(e.getValue()));
                }
            } else {
                for (Method m : o.getClass().getMethods()) {
                    String name = m.getName();
                    if (Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length != 0 || m.getDeclaringClass() == Object.class) continue;
                    if (name.startsWith("get") && name.length() > 3) map.put(propertyName(name.substring(3)), toPlain(m.invoke(o)));
                    else if (name.startsWith("is") && name.length() > 2) map.put(propertyName(name.substring(2)), toPlain(m.invoke(o)));
                }
                for (Field f : o.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) map.put(f.getName(), toPlain(f.get(o)));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not serialize " + o.getClass().getName(), e);
        }
        map.values().removeIf(v -> v == null);
        return map.isEmpty() ? null : map;
    }

    /** "AvatarUrl" -> "avatarUrl", "Read" -> "read", "URL" -> "url": the leading capitals are lowered. */
    private static String propertyName(String rest) {
        char[] chars = rest.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }

    static Object copy(Object plain) {
        if (!(plain instanceof Map)) return plain;
        Map<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) plain).entrySet()) map.put((String) e.getKey(), copy(e.getValue()));
        return map;
    }

    @SuppressWarnings("unchecked")
    static <T> T toClass(Object plain, Class<T> type) {
        return (T) convert(plain, type);
    }

    private static Object convert(Object v, Class<?> t) {
        if (v == null) return null;
        if (t == Object.class) return copy(v);
        if (t == String.class || t == Boolean.class || t == boolean.class) {
            if (t == String.class ? v instanceof String : v instanceof Boolean) return v;
            throw mismatch(v, t);
        }
        if (t.isPrimitive() || Number.class.isAssignableFrom(t)) {
            if (!(v instanceof Number)) throw mismatch(v, t);
            Number n = (Number) v;
            // Narrows without a range check, so a Long of 3000000000 becomes -1294967296 here,
            // where Firebase throws for numbers outside the 32-bit range.
            if (t == int.class || t == Integer.class) return n.intValue();
            if (t == long.class || t == Long.class) return n.longValue();
            if (t == double.class || t == Double.class) return n.doubleValue();
            if (t == float.class || t == Float.class) return n.floatValue();
            throw mismatch(v, t);
        }
        if (!(v instanceof Map)) throw mismatch(v, t);
        if (t.isAssignableFrom(HashMap.class)) return new HashMap<>((Map<?, ?>) copy(v));
        if (t.isAssignableFrom(TreeMap.class)) return copy(v);
        try {
            Constructor<?> constructor = t.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method m : t.getMethods()) {
                if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                        && !Modifier.isStatic(m.getModifiers())) {
                    setters.put(propertyName(m.getName().substring(3)), m);
                }
            }
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Method setter = setters.get(e.getKey());
                if (setter != null) {
                    Class<?> type = setter.getParameterTypes()[0];
                    Object value = convert(e.getValue(), type);
                    if (value != null || !type.isPrimitive()) setter.invoke(bean, value);
                    continue;
                }
                // A key with neither a setter nor a public field is dropped silently here, where
                // Firebase logs a warning for it.
                for (Field f : t.getFields()) {
                    if (f.getName().equals(e.getKey()) && !Modifier.isStatic(f.getModifiers())) f.set(bean, convert(e.getValue(), f.getType()));
                }
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + t.getName() + " does not define a no-argument constructor.", e);
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize to " + t.getName(), e);
        }
    }

    private static DatabaseException mismatch(Object v, Class<?> t) {
        return new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + t.getName());
    }
}
