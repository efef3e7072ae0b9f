package com.mibefen.unity.mediation.utils;

import java.lang.reflect.Field;

public class ReflectionUtils {
    /** The value of the owner's field of that name (declared by its class or a superclass) when it is of that type, else null. */
    public static Object getObjectUsingParameterName(Object owner, String name, Class<?> type) {
        // Walks up the superclasses, because getDeclaredField sees only the fields a class
        // declares itself. A null owner gives null.
        for (Class<?> c = owner == null ? null : owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(owner);
                // The nearest declaration wins. A field of a wrong type gives null without
                // searching further, and a same-named superclass field is never reached.
                return type.isInstance(value) ? value : null;
            } catch (NoSuchFieldException e) {
                // declared higher up, if at all
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
