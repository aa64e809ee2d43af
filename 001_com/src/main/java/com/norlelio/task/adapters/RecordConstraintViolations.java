package com.norlelio.task.adapters;

import com.norlelio.kql.modeling.Field;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

import javax.validation.ConstraintViolation;
import javax.validation.Path;

import org.apache.commons.lang3.StringUtils;

/**
 * Groups validation messages by the model field they refer to. Messages that cannot be tied to a
 * field go under NULL_FIELD.
 */
public class RecordConstraintViolations {
    private final Class<? extends BaseModel> modelClass;
    public static final Field NULL_FIELD = new Field(RecordConstraintViolations.class, "NULL FIELD");
    /**
     * A TreeMap without a comparator keeps fields in their natural order, so Field must be
     * Comparable.
     */
    private final TreeMap<Field, LinkedHashSet<String>> violationsFieldMap;
    
    public <T extends BaseModel> RecordConstraintViolations(Class<T> modelClass) {
        this.modelClass = modelClass;
        this.violationsFieldMap = new TreeMap<>();
    }
    
    public Class<? extends BaseModel> getModelClass() {
        return this.modelClass;
    }
    
    /**
     * This is the live map, so changes made through it change this object.
     */
    public TreeMap<Field, LinkedHashSet<String>> getViolationsFieldMap() {
        return this.violationsFieldMap;
    }
    
    /**
     * The LinkedHashSet keeps messages in first-seen order and drops repeats of the same message
     * for the same field.
     */
    public void add(Field field, String message) {
        LinkedHashSet<String> fieldViolations = this.violationsFieldMap.get(field);
        
        if (fieldViolations == null) {
            fieldViolations = new LinkedHashSet<>();
            this.violationsFieldMap.put(field, fieldViolations);
        }
        
        fieldViolations.add(message);
    }
    
    public void addAll(Set<? extends ConstraintViolation<?>> baseViolations) {
        // Convert each of the base violations and add them to the map of violations
        for (ConstraintViolation<?> violation: baseViolations) {
            Field field = getViolatedField(violation);
            if (field == null) {
                this.add(NULL_FIELD, violation.getMessage());
            } else { 
                this.add(field, violation.getMessage());
            }
        }
    }
    
    public boolean hasViolations() {
        // Every key is created together with a message, so a non-empty map always means at least
        // one violation.
        return this.violationsFieldMap.size() > 0;
    }
    
    /**
     * A helper method used to return the field associated with the constraint
     * violation.
     * <p>
     * @param constraintViolation the violation to inspect
     * @return the field associated with the constraint violation
     */
    private static Field getViolatedField(ConstraintViolation<?> constraintViolation) {
        Field result = null;
        // The root bean must be a BaseModel or the cast throws.
        BaseModel entityRecord = (BaseModel)constraintViolation.getRootBean();
        
        // Setup the property name to be null and then iterate the property path
        // to find the name of the property that this message corresponds to.
        String propertyName = null;
        Path propertyPath = constraintViolation.getPropertyPath();
        Iterator<Path.Node> propertyPathIterator = propertyPath.iterator();
        while (propertyPathIterator.hasNext()) {
            Path.Node propertyPathNode = propertyPathIterator.next();
            // Only the first PROPERTY node is used, e.g. "address.street" resolves by "address".
            if (StringUtils.equals(propertyPathNode.getKind().name(), "PROPERTY")) {
                propertyName = propertyPathNode.getName();
                break;
            }
        }

        if (propertyName != null) {
            // Check to see if the field can be found by the property name, and if
            // not try adding .id to the end.
            result = BaseModel.getField(entityRecord.getClass(), propertyName);
            if (result == null) {
                // Handles association properties whose field is registered by its id path, e.g.
                // "owner" becomes "owner.id".
                result = BaseModel.getField(entityRecord.getClass(), propertyName+".id");
            }
        }
        
        return result;
    }
}
