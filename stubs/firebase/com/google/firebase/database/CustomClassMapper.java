// Stand-in for Firebase's CustomClassMapper: turns app objects into tree values (maps, String, Boolean, Long,
// Double) by public getters (get/is, leading capitals lower-cased) and public fields, and back by setters and fields.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

class CustomClassMapper {

    static Object convertToPlainJavaTypes(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean || o instanceof Long || o instanceof Double) {
            return o;
        }
        if (o instanceof Integer || o instanceof Short || o instanceof Byte) return ((Number) o).longValue();
        if (o instanceof Float) return ((Float) o).doubleValue();
        if (o instanceof Enum) return ((Enum<?>) o).name();
        Map<String, Object> out = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        try {
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    put(out, (String) e.getKey(), convertToPlainJavaTypes(e.getValue()));
                }
            } else {
                // The @Exclude and @PropertyName annotations are not looked at here, unlike the
                // library, so every public getter and field is written under its derived name.
                for (Method m : o.getClass().getMethods()) {
                    String name = getterProperty(m);
                    if (name != null) put(out, name, convertToPlainJavaTypes(m.invoke(o)));
                }
                for (Field f : o.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers()) && !out.containsKey(f.getName())) {
                        put(out, f.getName(), convertToPlainJavaTypes(f.get(o)));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(e.toString());
        }
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convertToCustomClass(Object o, Class<T> c) {
        if (o == null) return null;
        if (c == Object.class || c.isInstance(o)) return (T) FirebaseDatabase.copy(o);
        if (o instanceof Number) {
            Number n = (Number) o;
            // An int target takes n.intValue(), so a Long beyond 32 bits is silently truncated
            // here, where the library throws DatabaseException.
            if (c == Integer.class || c == int.class) return (T) Integer.valueOf(n.intValue());
            if (c == Long.class || c == long.class) return (T) Long.valueOf(n.longValue());
            if (c == Double.class || c == double.class) return (T) Double.valueOf(n.doubleValue());
            if (c == Float.class || c == float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (o instanceof Boolean && c == boolean.class) return (T) o;
        // A String written from an enum is not turned back into that enum here and throws, while
        // the library maps it to the enum constant; Lists are not handled in either direction
        // here, unlike the library.
        if (!(o instanceof Map) || c.isPrimitive() || c == String.class || c == Boolean.class || Number.class.isAssignableFrom(c)) {
            throw new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to " + c.getName());
        }
        try {
            T out = c.getConstructor().newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                String key = (String) e.getKey();
                Method setter = setter(c, key);
                if (setter != null) {
                    setter.invoke(out, convertToCustomClass(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = field(c, key);
                if (field != null) field.set(out, convertToCustomClass(e.getValue(), field.getType()));
            }
            return out;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException(e.toString());
        }
    }

    private static void put(Map<String, Object> out, String key, Object value) {
        if (value != null) out.put(key, value);
    }

    private static String getterProperty(Method m) {
        String name = m.getName();
        int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
        if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length != 0 || m.getReturnType() == void.class
                || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
            return null;
        }
        return lowerLeadingCapitals(name.substring(prefix));
    }

    // A setter counts only for a name that is already a property (a getter or a public field).
    private static Method setter(Class<?> c, String key) {
        Method found = null;
        boolean property = field(c, key) != null;
        for (Method m : c.getMethods()) {
            if (key.equals(getterProperty(m))) property = true;
            if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
                    && key.equals(lowerLeadingCapitals(m.getName().substring(3)))) {
                found = m;
            }
        }
        return property ? found : null;
    }

    private static Field field(Class<?> c, String key) {
        for (Field f : c.getFields()) {
            if (f.getName().equals(key) && !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) return f;
        }
        return null;
    }

    private static String lowerLeadingCapitals(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
