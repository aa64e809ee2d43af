package com.norlelio.core.v1.utils;

/**
 * Reflection helpers.
 */
public class ReflectionUtils {

    /**
     * Returns the value of a public static field.
     * @param <T> the type of the field
     * @param fieldName the field name
     * @param targetClass the class that declares (or inherits) the field
     * @param fieldType the type of the field
     * @return the value of the field
     * @throws IllegalArgumentException if the class has no such field
     */
    public static <T> T getStaticField(String fieldName, Class<?> targetClass, Class<T> fieldType) {
        try {
            return fieldType.cast(targetClass.getField(fieldName).get(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Unable to read the static field " + fieldName
                + " of " + targetClass.getName(), e);
        }
    }
}
