/*
 * Keeps a model instance's attribute values in two maps keyed by Field: the values as loaded and
 * the values set since then. Reads look at changed values first and fall back to loaded ones;
 * setModelAttribute records only real changes, and loadModelChangedAttributes folds those changes
 * into the loaded map. Static reflection helpers find a class's Field constants and the
 * Association constants of its nested Associations class. Field lists are cached per class in a
 * shared map, which readObject also uses to turn serialized names back into Field keys.
 */
package com.norlelio.kql.modeling;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public abstract class Model implements Serializable {
    /**
     * When getAssociations throws it, the set holds every unknown name that was requested, in
     * sorted order.
     */
    public static class MissingAssociationsException extends Exception {
        private Class<? extends Model> modelClass;
        private Set<String> missingAssociationNames;
        
        public MissingAssociationsException(Class<? extends Model> modelClass, Set<String> missingAssociationNames) {
            super("Unrecognized associations for " + modelClass.getSimpleName() + ": " + StringUtils.join(missingAssociationNames));
            this.modelClass = modelClass;
            this.missingAssociationNames = missingAssociationNames;
        }

        /**
         * Get the value of modelClass.
         * @return the value of modelClass
         */
        public Class<? extends Model> getModelClass() {
            return modelClass;
        }

        /**
         * Get the value of missingAssociationNames.
         * @return the value of missingAssociationNames
         */
        public Set<String> getMissingAssociationNames() {
            return missingAssociationNames;
        }
    }
    
    /**
     * Needs a no-argument constructor on the runtime class. Values go through setModelAttribute on
     * a fresh instance, where the current value is null, so non-null values end up in the clone's
     * changed map and null values are dropped.
     */
    public static <T extends Model> T duplicate(T model) {
        Model clone = null;
        try {
            clone = model.getClass().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to instantiate a new instance of: " + model.getClass().getName(), e);
        }
        for (Map.Entry<Field,Object> entry : model.getModelAttributes().entrySet())
            clone.setModelAttribute(entry.getKey(), entry.getValue());
        return (T)clone;
    }
    
    /**
     * Cache from model class to its Field constants, keyed by Field name in the order reflection
     * returned them.
     */
    private static final ConcurrentHashMap<Class<? extends Model>,Map<String,Field>> modelFields = new ConcurrentHashMap<Class<? extends Model>,Map<String,Field>>();
    
    /**
     * On first use, every public field, inherited ones included, whose type is Field or a subclass
     * is read against the Class object, so it has to be static, and is stored under its Field
     * name; a later field with the same name replaces an earlier one. Each call returns a new
     * list.
     */
    public static List<Field> getFields(Class<? extends Model> modelClass) {
        /* create the fields map for the model if it does not exist */
        if (!modelFields.containsKey(modelClass)) {
            try {
                Map<String,Field> fields = new LinkedHashMap<String,Field>() {};
                for (java.lang.reflect.Field classField : modelClass.getFields())
                    if (Field.class.isAssignableFrom(classField.getType())) {
                        Field field = (Field)classField.get(modelClass);
                        fields.put(field.getName(), field);
                    }
                modelFields.put(modelClass, fields);
            } catch (Exception e) {
                throw new RuntimeException("Unable to build list of model fields for " + modelClass, e);
            }
        }
        return new ArrayList<Field>(modelFields.get(modelClass).values());
    }
    
    /**
     * Builds the cache the same way as getFields; returns null when no Field constant has that
     * name.
     */
    public static Field getField(Class<? extends Model> modelClass, String fieldName) {
        /* create the fields map for the model if it does not exist */
        if (!modelFields.containsKey(modelClass)) {
            try {
                Map<String,Field> fields = new LinkedHashMap<String,Field>() {};
                for (java.lang.reflect.Field classField : modelClass.getFields())
                    if (Field.class.isAssignableFrom(classField.getType())) {
                        Field field = (Field)classField.get(modelClass);
                        fields.put(field.getName(), field);
                    }
                modelFields.put(modelClass, fields);
            } catch (Exception e) {
                throw new RuntimeException("Unable to build list of model fields for " + modelClass, e);
            }
        }
        return modelFields.get(modelClass).get(fieldName);
    }
    
    /**
     * Finds the directly declared nested class named Associations, reads those of its public
     * fields typed as Association or a supertype, and indexes them by association name. Unknown
     * names are collected and reported together after the loop, so a class without an Associations
     * class fails on any non-empty request. Reflection errors become RuntimeException, while
     * MissingAssociationsException is thrown outside the try and is not wrapped.
     */
    public static Set<Association> getAssociations(Class<? extends Model> modelClass, String... associationNames) throws MissingAssociationsException {
        Set<Association> result = new HashSet<Association>();
        Set<String> missingAssociations = new TreeSet<String>();
        
        try {
            //find the Associations class if it exists
            Class associationClass = null;
            for (Class<?> innerClass : modelClass.getDeclaredClasses()) {
                if ("Associations".equals(innerClass.getSimpleName())) {
                    associationClass = (Class)innerClass;
                    break;
                }
            }

            // Build the list of associations
            Map<String,Association> modelAssociations = new HashMap<String,Association>();
            if (associationClass != null)
                for (java.lang.reflect.Field classField : associationClass.getFields())
                    if (classField.getType().isAssignableFrom(Association.class)) {
                        Association association = (Association)classField.get(associationClass);
                        modelAssociations.put(association.getName(), association);
                    }

            //loop through associationNames parameter and set the result to the
            // values from the model associations list. Keep track of missing
            // associations so an exception can be thrown.
            for (String associationName : associationNames) {
                Association association = modelAssociations.get(associationName);
                if (association == null)
                    missingAssociations.add(associationName);
                else 
                    result.add(association);
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to build list o fassociations for " + modelClass, e);
        }
        if (missingAssociations.size() > 0)
            throw new MissingAssociationsException(modelClass, missingAssociations);
        return result;
    }
    
    
    
    // Model instance methods and data
    private Map<Field,Object> loadedAttributes = new LinkedHashMap<Field,Object>();
    /**
     * Holds values set since the last load, and a key here hides the loaded value. Both maps
     * compare Field keys by identity, since Field does not override equals, so callers must use
     * the Field instances returned by getFields.
     */
    private Map<Field,Object> changedAttributes = new LinkedHashMap<Field,Object>();

    /**
     * containsKey rather than a null check lets a changed null win: with loaded "a" and changed
     * null, the result is null.
     */
    public Object getModelAttribute(Field field) {
        return changedAttributes.containsKey(field) ? changedAttributes.get(field) : loadedAttributes.get(field);
    }
    
    /**
     * Compares with the effective current value, so setting an equal value records nothing. A
     * changed entry is never removed here: with loaded "a" and changed "b", setting "a" stores "a"
     * in changedAttributes.
     */
    public void setModelAttribute(Field field, Object value) {
        Object currentValue = getModelAttribute(field);
        // If the current value is null and the new value is not null, store the
        // new value as a changed attribute
        if (currentValue == null && value != null)
            changedAttributes.put(field, value);
        // If the current value is not null and the new value is null, store the
        // new value as a changed attribute
        else if (currentValue != null && value == null)
            changedAttributes.put(field, value);
        // If the neither the current value nor the new value are null and they
        // are not equal, store the new value as a changed attribute
        else if (currentValue != null && !currentValue.equals(value))
            changedAttributes.put(field, value);
        // Otherwise, do not change the value.
    }
    
    public Object getModelChangedAttribute(Field field) {
        return changedAttributes.get(field);
    }
    
    public Object getModelLoadedAttribute(Field field) {
        return loadedAttributes.get(field);
    }
    
    public void setModelLoadedAttribute(Field field, Object value) {
        loadedAttributes.put(field, value);
    }
    
    /**
     * Both getters return the live maps, so edits through them skip the comparison in
     * setModelAttribute.
     */
    public Map<Field,Object> getModelLoadedAttributes() {
        return loadedAttributes;
    }
    
    public Map<Field,Object> getModelChangedAttributes() {
        return changedAttributes;
    }

    /**
     * Commits pending changes: changed values overwrite loaded ones, then the changed map is
     * emptied.
     */
    public void loadModelChangedAttributes() {
        loadedAttributes.putAll(changedAttributes);
        changedAttributes.clear();
    }
    
    /**
     * Returns a new map in which changed values override loaded ones; loaded keys keep their order
     * and keys found only among the changes follow them.
     */
    public Map<Field,Object> getModelAttributes() {
        Map<Field,Object> attributes = new LinkedHashMap<Field,Object>();
        attributes.putAll(loadedAttributes);
        attributes.putAll(changedAttributes);
        return attributes;
    }
    
    public void removeModelChangedAttribute(Field field) {
        changedAttributes.remove(field);
    }
    
    /**
     * Each incoming string is compared with the effective value using equals, so an attribute
     * holding Integer 5 is replaced by the string "5". A null update over a missing or null value
     * is skipped, while a null update over a non-null value is recorded as a change to null.
     */
    public void updateModelAttributes(Map<Field,String> updatedAttributes) {
        Map<Field,Object> attributes = getModelAttributes();
        for (Map.Entry<Field,String> updatedAttribute : updatedAttributes.entrySet()) {
            Field key = updatedAttribute.getKey();
            String updatedValue = updatedAttribute.getValue();
            // If there is an existing attribute value and it is not null
            if (attributes.containsKey(key) && attributes.get(key) != null) {
                // If the values are different
                if (!attributes.get(key).equals(updatedValue))
                    setModelAttribute(key, updatedValue);
            }
            // If there is not an existing non-null attribute value
            else if (updatedValue != null)
                setModelAttribute(key, updatedValue);
        }
    }
    
    /**
     * Deserialization does not run Model's field initializers, so both maps are created here. The
     * maps are read in the order writeObject wrote them, changed first, and each name is turned
     * back into the cached Field of the runtime class; a name with no matching Field becomes a
     * null key.
     */
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        changedAttributes = new LinkedHashMap<Field,Object>();
        Map<String, String> changedAttributes = (Map<String, String>)stream.readObject();
        for (Map.Entry<String, String> entry : changedAttributes.entrySet()) {
            Field field = Model.getField(getClass(), entry.getKey());
            this.changedAttributes.put(field, entry.getValue());
        }
        
        loadedAttributes = new LinkedHashMap<Field,Object>();
        Map<String, String> loadedAttributes = (Map<String, String>)stream.readObject();
        for (Map.Entry<String, String> entry : loadedAttributes.entrySet()) {
            Field field = Model.getField(getClass(), entry.getKey());
            this.loadedAttributes.put(field, entry.getValue());
        }
    }
    
    /**
     * Writes maps keyed by field name rather than by Field, which is not Serializable; the
     * attribute values themselves must be serializable.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        Map<String, Object> changedAttributes = new LinkedHashMap<String, Object>();
        for (Map.Entry<Field,Object> entry : this.changedAttributes.entrySet())
            changedAttributes.put(entry.getKey().getName(), entry.getValue());
        stream.writeObject(changedAttributes);
        
        Map<String, Object> loadedAttributes = new LinkedHashMap<String, Object>();
        for (Map.Entry<Field,Object> entry : this.loadedAttributes.entrySet())
            loadedAttributes.put(entry.getKey().getName(), entry.getValue());
        stream.writeObject(loadedAttributes);
    }
}
