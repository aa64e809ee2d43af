package com.norlelio.task.adapters;

import com.norlelio.kql.modeling.Field;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.collection.internal.AbstractPersistentCollection;

/**
 * Mapped superclass: the version and audit columns below are mapped into each subclass's table,
 * and subclasses supply the id.
 */
@MappedSuperclass
public abstract class BaseModel implements Serializable {
    
    /**
     * Cache of Field constants per model class, filled on the first getFields call for that class.
     */
    private static final ConcurrentHashMap<Class<? extends BaseModel>,LinkedHashMap<String,Field>> modelFields = new ConcurrentHashMap();
    private static final Pattern HUMANIZE_CLASS_PATTERN = Pattern.compile("([a-z]+)([A-Z][a-z]*)");
    
    /**
     * Returns the database id for the model that extends BaseModel.
     * 
     * @return 
     */
    @Transient
    public abstract Long getId();

    public abstract void setId(Long id);
    
    private Long commitIndex;
    private Date createdAt;
    private String createdBy;
    private Date updatedAt;
    private String updatedBy;
    
    @Version
    @Column(name = "commit_index")
    public Long getCommitIndex() {
        return commitIndex;
    }

    public void setCommitIndex(Long commitIndex) {
        this.commitIndex = commitIndex;
    }

    /**
     * BaseListener overwrites the created and updated fields on insert, and the updated fields on
     * update, so values set by callers do not persist.
     */
    @Column(name = "created_at")
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Column(name = "created_by")
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Column(name = "updated_at")
    @Temporal(javax.persistence.TemporalType.TIMESTAMP)
    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Column(name = "updated_by")
    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
    
    /* Model Loading Flag
    *******************************************************************************/
    private boolean isLoading = false;
    /**
     * Transient so it is not mapped. BaseListener sets it on PRE_LOAD and clears it on POST_LOAD.
     */
    @Transient
    protected boolean isLoading() {
        return isLoading;
    }
    protected void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }
    
    
    /* Parent Model Adapter Build Methods
    *******************************************************************************
     * Adds the item to the parent's collection, but only when the collection
     * is already initialized and does not yet contain the item, so the
     * collection is not lazily loaded here.
     *******************************************************************************/
    protected static void addToParent(Collection collection, BaseModel item) {
        // Hibernate.isInitialized is true for plain non-Hibernate collections, so those are always
        // checked and added to.
        if(Hibernate.isInitialized(collection) && !collection.contains(item))
            collection.add(item);
    }
    
    
    /* Model Fields Map Methods
    *******************************************************************************
     * Collects and Memoizes the model Fields variables.
    *******************************************************************************/
    
    /**
     * Retrieves a reference to a Field based on its propertyPath
     * @param modelClass model class that defines the Field
     * @param fieldName String propertyPath for the requested Field
     * @return Field related to the requested fieldName
     */
    public static Field getField(Class<? extends BaseModel> modelClass, String fieldName) {
        Field result = null;
        Map<String,Field> modelFields = getFields(modelClass);
        
        if (modelFields != null) {
            result = modelFields.get(fieldName);
        }
        
        return result;
    }

    /**
    * Retrieves a Map of all Fields defined for a model identified by it's 
    * model class name
    * @return Map of all Fields defined for the requested modelClassName
    */
    public static LinkedHashMap<String,Field> getFields (String modelClassName) {
        Class<? extends BaseModel> modelClass;
        try {
            // modelClassName must be a fully qualified class name.
            modelClass = (Class<? extends BaseModel>)Class.forName(modelClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Unknown class: "+modelClassName);
        }

        return getFields(modelClass);
    }

    /**
    * Retrieves a Map of all Fields defined for a model identified by it's 
    * model class
    * @return Map of all Fields defined for the requested modelClass
    */
    public static LinkedHashMap<String,Field> getFields (Class<? extends BaseModel> modelClass) {
        // Concurrent first calls may each build the map. The builds are identical, so whichever
        // put lands last is kept.
        if (!modelFields.containsKey(modelClass)) {
            try {
                LinkedHashMap<String,Field> fields = new LinkedHashMap<String,Field>() {};
                // Only public fields are scanned, and reflection returns them in no guaranteed
                // order.
                for (java.lang.reflect.Field classField : modelClass.getFields()) {
                    if (Field.class.isAssignableFrom(classField.getType())) {
                        // Reads static Field constants; the argument is ignored for static fields.
                        // A duplicate propertyPath keeps the last field read.
                        Field field = (Field)classField.get(modelClass);
                        fields.put(field.getPropertyPath(), field);
                    }
                }
                modelFields.put(modelClass, fields);
            } catch (Exception e) {
                // Nothing is cached on failure, so the next call tries again.
                throw new RuntimeException("Unable to build list of model fields for "+modelClass, e);
            }
        }
        return modelFields.get(modelClass);
    }
    
    public static String humanizeClass(Class modelClass) {
        // Example: "TaskHandler" becomes "task handler". "TaskHandlerZip" becomes "task
        // handlerzip", because each match uses up the lowercase letters the next boundary would
        // need.
        return HUMANIZE_CLASS_PATTERN.matcher(getDisplayName(modelClass))
                .replaceAll("$1 $2").toLowerCase();
    }
    
    /* Collection Type Checks
    *******************************************************************************/
    protected static boolean isHibernateCollection(Collection collection) {
        return collection != null && collection instanceof AbstractPersistentCollection;
    }
    
    protected static boolean isNonHibernateCollection(Collection collection) {
        return collection != null && !(collection instanceof AbstractPersistentCollection);
    }

    /* Setter Templates
     *******************************************************************************/
    /**
     * Receives a string, and returns it with any leading or trailing whitespace
     * removed.  Returns null if the string is blank, or null.
     * 
     * @param string
     * @return 
     */
    protected String defaultSetter(String string) {
        // Example: "  abc " returns "abc", and "   " returns null.
        return StringUtils.isBlank(string) ? null : StringUtils.strip(string);
    }
    
    /**
     * Get the display name for a model or modelClass.  Used to humanize the
     * class names.
     * 
     * @param modelClass
     * @return 
     */
    public static String getDisplayName(Class<? extends BaseModel> modelClass) {
        String displayName = modelClass.getSimpleName();
        // Compares simple names only, so any class named SourceRoot shows as "Source".
        if (StringUtils.equals(modelClass.getSimpleName(), "SourceRoot")) {
            displayName = "Source";
        }

        return displayName;
    }

    public static String getDisplayName(BaseModel model) {
        return getDisplayName(model.getClass());
    }
    
    /**
     * This method checks the base model violations using the default
     * bean validator.
     * 
     * @param <T>
     * @param entity
     * @return 
     */
    public static <T extends BaseModel> Set<ConstraintViolation<T>> getBaseViolations(T entity) {
        final ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        final Validator validator = factory.getValidator();
        // Returns an empty set when no constraint is violated.
        Set<ConstraintViolation<T>> constraintViolations = validator.validate(entity);
        
        return constraintViolations;
    }
}
