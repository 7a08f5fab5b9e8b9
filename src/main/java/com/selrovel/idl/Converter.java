/*
 * Casts the loosely typed values from MessageReader to reflected Java types by walking the target
 * Type recursively. Generic collections and maps are rebuilt element by element, arrays are filled
 * from lists, numbers are narrowed or widened, and field-id maps become Marshal models. fieldsOf,
 * which MessageWriter also uses, finds and caches each model's FieldId fields, so reading and
 * writing agree on the ids.
 */
package com.selrovel.idl;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns the plain values of {@link MessageReader} into the declared types: numbers to the boxed or
 * primitive type asked for, lists and maps element by element along their generic types, and maps of
 * field ids into {@link Marshal} models through {@link Marshal#decode}.
 */
public final class Converter {

    /**
     * Filled lazily per class and never cleared. It is concurrent, so threads can share it while
     * classes are added.
     */
    private static final Map<Class<?>, Map<Integer, Field>> FIELDS = new ConcurrentHashMap<Class<?>, Map<Integer, Field>>();

    private Converter() {
    }

    /**
     * Each value is cast with the type at the same index, so values must be at least as long as
     * types.
     */
    public static Object[] batchCast(Type[] types, Object[] values) throws Exception {
        Object[] result = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = castByType(types[i], values[i]);
        }
        return result;
    }

    public static Object castByType(Type type, Object value) throws Exception {
        // A null value stays null whatever the type, primitives included.
        if (value == null || type == Void.class || type == void.class) {
            return null;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Class<?> raw = (Class<?>) pt.getRawType();
            Type[] args = pt.getActualTypeArguments();
            if (Collection.class.isAssignableFrom(raw)) {
                // Sets come back as HashSet and every other collection as ArrayList. For example,
                // a List<Long> target given Integers [1, 2] yields [1L, 2L].
                Collection<Object> items = Set.class.isAssignableFrom(raw) ? new HashSet<Object>() : new ArrayList<Object>();
                for (Object item : (Collection<?>) value) {
                    items.add(castByType(args[0], item));
                }
                return items;
            }
            if (Map.class.isAssignableFrom(raw)) {
                // LinkedHashMap keeps the order the reader produced. Keys are cast as well as
                // values.
                Map<Object, Object> map = new LinkedHashMap<Object, Object>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    map.put(castByType(args[0], e.getKey()), castByType(args[1], e.getValue()));
                }
                return map;
            }
            // Other generic types, such as a generic model, are cast by their raw class.
            return castByType(raw, value);
        }
        if (type instanceof GenericArrayType) {
            return toArray(((GenericArrayType) type).getGenericComponentType(), value);
        }
        if (type instanceof WildcardType) {
            // ? extends Foo casts to Foo. ? super Foo has Object as its upper bound, so the value
            // passes through unchanged.
            return castByType(((WildcardType) type).getUpperBounds()[0], value);
        }
        if (!(type instanceof Class)) {
            // Type variables and other non-class types leave the value as read.
            return value;
        }
        Class<?> clazz = (Class<?>) type;
        if (Marshal.class.isAssignableFrom(clazz) && value instanceof Map) {
            return toModel(clazz, (Map<?, ?>) value);
        }
        // Narrowing truncates like a Java cast: a Long 300 asked for as byte becomes 44. A Number
        // meant for any other class falls through to the checks below.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (clazz == Integer.class || clazz == int.class) {
                return n.intValue();
            } else if (clazz == Long.class || clazz == long.class) {
                return n.longValue();
            } else if (clazz == Short.class || clazz == short.class) {
                return n.shortValue();
            } else if (clazz == Byte.class || clazz == byte.class) {
                return n.byteValue();
            } else if (clazz == Double.class || clazz == double.class) {
                return n.doubleValue();
            } else if (clazz == Float.class || clazz == float.class) {
                return n.floatValue();
            }
        }
        if (clazz.isArray() && value instanceof Collection) {
            return toArray(clazz.getComponentType(), value);
        }
        // A primitive target that the number branch did not handle, such as a Boolean for boolean,
        // is returned as is. Otherwise the value must already be an instance of the class.
        if (clazz.isPrimitive() || clazz.isInstance(value)) {
            return value;
        }
        throw new IllegalArgumentException("cannot cast " + value.getClass().getName() + " to " + clazz.getName());
    }

    private static Object toArray(Type component, Object value) throws Exception {
        Collection<?> items = (Collection<?>) value;
        // Array.newInstance needs a Class, so a generic component such as List<String> uses its
        // raw class, while each element is still cast with the full type.
        Class<?> raw = component instanceof ParameterizedType
                ? (Class<?>) ((ParameterizedType) component).getRawType() : (Class<?>) component;
        Object array = Array.newInstance(raw, items.size());
        int i = 0;
        for (Object item : items) {
            Array.set(array, i++, castByType(component, item));
        }
        return array;
    }

    private static Object toModel(Class<?> clazz, Map<?, ?> values) throws Exception {
        // The model needs a no-argument constructor, which may be private. Keys must be Numbers.
        Constructor<?> c = clazz.getDeclaredConstructor();
        c.setAccessible(true);
        Marshal model = (Marshal) c.newInstance();
        Map<Integer, Field> fields = fieldsOf(clazz);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            int id = ((Number) e.getKey()).intValue();
            Field f = fields.get(id);
            // an id this model does not know (a newer peer's field) is passed over
            if (f != null) {
                model.decode(id, castByType(f.getGenericType(), e.getValue()));
            }
        }
        return model;
    }

    /** The {@link FieldId} fields of a model and its superclasses, by id. */
    static Map<Integer, Field> fieldsOf(Class<?> clazz) {
        Map<Integer, Field> fields = FIELDS.get(clazz);
        if (fields == null) {
            // The TreeMap keeps ids in ascending order, and MessageWriter writes fields in that
            // order.
            fields = new TreeMap<Integer, Field>();
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    FieldId id = f.getAnnotation(FieldId.class);
                    // The walk starts at the class itself, so a subclass field wins over a
                    // superclass field with the same id.
                    if (id != null && !fields.containsKey(id.value())) {
                        f.setAccessible(true);
                        fields.put(id.value(), f);
                    }
                }
            }
            FIELDS.put(clazz, fields);
        }
        return fields;
    }
}
