/*
 * Describes one named, typed property of a model class and builds query expressions and sort items
 * for it. Each comparison method checks its value with checkCast, after first turning enums into
 * strings in equalTo, notEqualTo and in, and wraps the field, an Expression.Type and the value
 * into an Expression. Fields order themselves by declaring class name and then by name, and each
 * carries two SortItem objects that point back at it.
 */
package com.norlelio.kql.modeling;

import com.norlelio.kql.Expression;

import java.util.Collection;

public class Field implements Comparable {
    /**
     * Each field gets its own pair of sort items, created when the field is built and holding a
     * reference to that field.
     */
    public SortItem ascending = new SortItem(this, SortItem.Direction.ASCENDING);
    public SortItem descending = new SortItem(this, SortItem.Direction.DESCENDING);
    private Class declaringClass;
    private String name;
    private String propertyPath;
    private Class type;
    
    /**
     * Defaults the type to String and derives the property path from the name through
     * buildPropertyName.
     */
    public Field(Class declaringClass, String name) {
        this(declaringClass, name, buildPropertyName(name), String.class);
    }
    
    public Field(Class declaringClass, String name, Class type) {
        this(declaringClass, name, buildPropertyName(name), type);
    }
    
    public Field(Class declaringClass, String name, String propertyPath) {
        this(declaringClass, name, propertyPath, String.class);
    }
    
    /**
     * Every other constructor delegates here; checkCast and CastException read the type, so it
     * needs to be non-null for comparisons to work.
     */
    public Field(Class declaringClass, String name, String propertyPath, Class type) {
        this.declaringClass = declaringClass;
        this.propertyPath = propertyPath;
        this.name = name;
        this.type = type;
    }

    /**
     * Get the value of declaringClass.
     * @return the value of declaringClass
     */
    public Class getDeclaringClass() {
        return declaringClass;
    }

    /**
     * Set the value of declaringClass.
     * @param declaringClass new value of declaringClass
     */
    public void setDeclaringClass(Class declaringClass) {
        this.declaringClass = declaringClass;
    }

    /**
     * Get the value of name.
     * @return the value of name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the value of name.
     * @param name new value of name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the value of propertyPath.
     * @return the value of propertyPath
     */
    public String getPropertyPath() {
        return propertyPath;
    }

    /**
     * Set the value of propertyPath.
     * @param propertyPath new value of propertyPath
     */
    public void setPropertyPath(String propertyPath) {
        this.propertyPath = propertyPath;
    }

    /**
     * Get the value of type.
     * @return the value of type
     */
    public Class getType() {
        return type;
    }

    /**
     * Set the value of type.
     * @param type new value of type
     */
    public void setType(Class type) {
        this.type = type;
    }

    /**
     * Enums are compared by their toString form, so an enum passes the check against a String
     * field; the other single-value methods such as like and endsWith do not convert enums.
     */
    public Expression equalTo(Object value) {
        if (value instanceof Enum)
            value = ((Enum)value).toString();
        checkCast(value);
        return new Expression(Expression.Type.EQUAL_TO, this, value);
    }

    public Expression endsWith(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.ENDS_WITH, this, value);
    }

    public Expression greaterThan(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.GREATER_THAN, this, value);
    }

    public Expression greaterThanOrEqualTo(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.GREATER_THAN_OR_EQUAL_TO, this, value);
    }

    /**
     * A single Collection argument is unpacked into its elements, so in(list) and in(a, b) build
     * the same IN expression; each element gets the enum conversion and type check of equalTo, and
     * no arguments give an empty array.
     */
    public Expression in(Object... values) {
        if (values.length == 1 && values[0] instanceof Collection) {
            Collection collection = (Collection)values[0];
            values = collection.toArray(new Object[collection.size()]);
        }
        Object[] converted = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof Enum)
                value = ((Enum)value).toString();
            checkCast(value);
            converted[i] = value;
        }
        return new Expression(Expression.Type.IN, this, converted);
    }

    public Expression lessThan(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.LESS_THAN, this, value);
    }

    public Expression lessThanOrEqualTo(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.LESS_THAN_OR_EQUAL_TO, this, value);
    }

    public Expression like(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.LIKE, this, value);
    }

    public Expression notEqualTo(Object value) {
        if (value instanceof Enum)
            value = ((Enum)value).toString();
        checkCast(value);
        return new Expression(Expression.Type.NOT_EQUAL_TO, this, value);
    }

    public Expression startsWith(Object value) {
        checkCast(value);
        return new Expression(Expression.Type.STARTS_WITH, this, value);
    }
    
    @Override
    public String toString() {
        return "Field[" + getName() + "]";
    }
    
    /**
     * Lowercases the first character and removes every space from the rest, so "First Name"
     * becomes "firstName"; an empty name makes substring(0,1) throw
     * StringIndexOutOfBoundsException.
     */
    private static String buildPropertyName(String fieldName) {
        return fieldName.substring(0,1).toLowerCase().concat(
            fieldName.substring(1).replaceAll(" ", "")
        );
    }

    /**
     * A null value always passes. Another Field passes only when both types are the same Class
     * object. Any other value must be an instance of this field's type, with one exception: an
     * Integer is accepted for a Long field, so greaterThan(5) works on a Long field while 5L
     * against an Integer field is rejected.
     */
    private void checkCast(Object value) {
        if (value instanceof Field) {
            Field valueField = (Field)value;
            if (valueField.getType() != getType())
                throw new CastException(this, valueField);
        } else if ((value == null || type != Long.class || !(value instanceof Integer)) && value != null && !type.isInstance(value))
            throw new CastException(this, value);
    }
    
    /**
     * Unchecked, so the comparison methods throw it without a throws clause; the message names the
     * field, the simple name of its type and the rejected value or field.
     */
    public static class CastException extends RuntimeException {
        public CastException(Field field, Object value) {
            super(new StringBuilder()
                .append("Unable to compare the \"")
                .append(field.getName())
                .append("\" (")
                .append(field.getType().getSimpleName())
                .append(") field to the value: ")
                .append(
                    value == null ? value : new StringBuilder()
                        .append('"')
                        .append(value.toString())
                        .append("\" (")
                        .append(value.getClass().getSimpleName())
                        .append(')')
                        .toString()
                )
                .toString()
            );
        }
        
        public CastException(Field field, Field value) {
            super(new StringBuilder()
                .append("Unable to compare the \"")
                .append(field.getName())
                .append("\" (")
                .append(field.getType().getSimpleName())
                .append(") field to the \"")
                .append(value.getName())
                .append("\" (")
                .append(value.getType().getSimpleName())
                .append(") field.")
                .toString()
            );
        }
    }
    
    /**
     * Orders by the declaring class's fully qualified name, then by field name; equals and
     * hashCode are not overridden, so two fields that compare as 0 are still different map keys.
     */
    @Override
    public int compareTo(Object fieldObject) {
        int result = 0;
        if (!(fieldObject instanceof Field))
            throw new ClassCastException("Unable to cast " + fieldObject.getClass() + " as " + Field.class.getName());
        else {
            Field field = (Field)fieldObject;
            result = this.getDeclaringClass().getName().compareTo(field.getDeclaringClass().getName());
            if (result == 0)
                result = this.getName().compareTo(field.getName());
        }
        return result;
    }
    
    /**
     * Pairs a field with a direction; the constructor is private, so only Field's ascending and
     * descending members create instances.
     */
    public static class SortItem {
        private Field field;
        private Direction direction;
        
        public static enum Direction {
            ASCENDING, DESCENDING
        }
        
        private SortItem(Field field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }

        /**
         * Get the value of field.
         * @return the value of field
         */
        public Field getField() {
            return field;
        }

        /**
         * Get the value of direction.
         * @return the value of direction
         */
        public Direction getDirection() {
            return direction;
        }
        
        public boolean isAscending() {
            return this.direction == Direction.ASCENDING;
        }
        
        public boolean isDescending() {
            return this.direction == Direction.DESCENDING;
        }
    }
}
