package com.alibaba.doraemon.utils;

import java.lang.reflect.Field;

/**
 * Reads and writes a field of an object by name, private and final ones too, searching its
 * classes up the hierarchy.
 */
public class ReflectUtils {

    public static Object getProperty(Object owner, String name) throws NoSuchFieldException, IllegalAccessException {
        return findField(owner.getClass(), name).get(owner);
    }

    public static void setProperty(Object owner, String name, Object value)
            throws NoSuchFieldException, IllegalAccessException {
        findField(owner.getClass(), name).set(owner, value);
    }

    private static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
