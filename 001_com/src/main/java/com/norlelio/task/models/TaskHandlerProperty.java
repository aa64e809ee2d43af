/*
 * Persists one named setting of a task handler in task_handler_properties, with its value kept
 * either as given or encrypted, depending on its type. JPA reads state through the annotated
 * getters, while the annotations on the private fields carry bean validation. The encrypting and
 * decrypting setters also keep an unmapped plaintextValue in memory, which getPlaintextValue reads
 * back for encrypted properties. That value is never loaded from the database, so an encrypted
 * property fetched from storage has no plaintext until the decrypting setter is called. Setting
 * the task handler also hands this property to the handler's properties collection.
 */
package com.norlelio.task.models;

import com.norlelio.core.v1.crypto.StringEncrypter;
import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;
import com.norlelio.task.models.constraints.AllowedValues;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * The unique key allows a given name only once per task handler, so the database rejects a second
 * property with the same name under the same handler.
 */
@Entity(name = "task_handler_properties")
@Table(
    name  = "task_handler_properties",
    uniqueConstraints = { @UniqueConstraint(
        columnNames = { "task_handler_id", "name" },
        name = "uk_thp_thname"
    ) }
)
public class TaskHandlerProperty extends BaseModel {
    
    // Descriptors of the audit attributes for the kql modeling layer, each with a display label
    // and, where given, a value type.
    public final static Field CREATED_AT = new Field(TaskHandlerProperty.class, "Created At", Date.class);
    public final static Field CREATED_BY = new Field(TaskHandlerProperty.class, "Created By");
    public final static Field ID = new Field(TaskHandlerProperty.class, "Id", Long.class);
    public final static Field UPDATED_AT = new Field(TaskHandlerProperty.class, "Updated At", Date.class);
    public final static Field UPDATED_BY = new Field(TaskHandlerProperty.class, "Updated By");
    // Mapped Fields
    public final static Field DESCRIPTION = new Field(TaskHandlerProperty.class, "Description");
    // The third argument names the bean property isRequired, which the Required label does not
    // spell out.
    public final static Field IS_REQUIRED = new Field(TaskHandlerProperty.class, "Required", "isRequired", Boolean.class);
    public final static Field NAME = new Field(TaskHandlerProperty.class, "Name");
    public final static Field TYPE = new Field(TaskHandlerProperty.class, "Type");
    public final static Field VALUE = new Field(TaskHandlerProperty.class, "Value");
    // Related Fields
    public final static Field TASK_HANDLER_DEFINITION_ID = new Field(TaskHandlerProperty.class, "Task Handler Definition Id", "taskHandler.definitionId");
    // Related fields reach through the taskHandler association with dotted paths such as
    // taskHandler.id.
    public final static Field TASK_HANDLER_ID = new Field(TaskHandlerProperty.class, "Task Handler Id", "taskHandler.id", Long.class);
    public final static Field TASK_HANDLER_NAME = new Field(TaskHandlerProperty.class, "Task Handler Name", "taskHandler.name");
    
    // Type names. getValues builds a new list on every call, so one caller can change its list
    // without affecting others. The same strings are repeated as literals in @AllowedValues on
    // type, so the two must change together.
    public static class Type {
        public final static String ENCRYPTED          = "Encrypted";
        public final static String PLAINTEXT          = "Plaintext";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(Type.ENCRYPTED        );
                add(Type.PLAINTEXT        );
            }};
        }
    }
    
    /* ----------------------------------------------------------------------------------------------------------------
     * Attributes
     */
    
    private Long id;
    
    // The annotations sit on the getters, so JPA uses property access through these getter/setter
    // pairs. The id comes from task_handler_properties_id_seq.
    @Id
    @SequenceGenerator(name="task_handler_properties_id_seq",sequenceName="task_handler_properties_id_seq")
    @GeneratedValue(strategy=GenerationType.AUTO, generator="task_handler_properties_id_seq")
    @Column(name = "id")
    @Override
    public Long getId() { return id; }
    @Override
    public void setId(Long id) { this.id = id; }
    
    
    
    @Size(max = 2000)
    private String description;
    
    @Column(name = "description")
    public String getDescription() { return description; }
    public void setDescription(String description) { 
        this.description = this.defaultSetter(description); 
    }
    
    
    @NotNull
    private Boolean isRequired = false;
    
    @Column(name = "is_required")
    public Boolean getIsRequired() { return isRequired != null && isRequired; }
    public void setIsRequired(Boolean required) { 
        this.isRequired = required;
    }
    
    
    @NotBlank
    @Size(max = 128)
    private String name;
    
    @Column(name = "name", nullable = false)
    public String getName() { return name; }
    public void setName(String name) { 
        this.name = this.defaultSetter(name); 
    }
    
    
    // Defaults to Plaintext, so a property built with the no-argument constructor counts as
    // unencrypted in isEncrypted and getPlaintextValue.
    @AllowedValues({"Encrypted", "Plaintext"})
    private String type = "Plaintext";
    
    @Column(name = "type_column")
    public String getType() { return type; }
    public void setType(String type) { 
        this.type = this.defaultSetter(type); 
    }
    
    
    private String value;
    
    @Column(name = "value_column")
    @Lob
    public String getValue() { return value; }
    // Decrypts the stored value with the given encrypter on every call; it neither reads nor
    // updates plaintextValue.
    public String getValue(StringEncrypter encrypter) { return encrypter.decrypt(this.getValue()); }
    // Stores the value as given, whatever the type, and leaves plaintextValue untouched.
    public void setValue(String value) { 
        this.value = this.defaultSetter(value); 
    }
    // Encrypts the plaintext into the stored value and keeps the plaintext in memory. A null
    // plaintext is kept as an empty string, so getPlaintextValue later returns "" rather than
    // throwing.
    public void setValue(String plaintextValue, StringEncrypter encrypter) {
        this.value = encrypter.encrypt(plaintextValue);
        this.plaintextValue = plaintextValue == null ? "" : plaintextValue;
    }
    // Takes a value that is already encrypted, such as one read back from storage. With decrypt
    // true it also fills plaintextValue so getPlaintextValue works; with false, plaintextValue
    // keeps whatever it held before.
    public void setValue(String encryptedValue, StringEncrypter encrypter, boolean decrypt) {
        this.value = encryptedValue;
        if(decrypt) {
            this.plaintextValue = encrypter.decrypt(encryptedValue);
        }
    }
    
    
    
    @NotNull
    TaskHandler taskHandler;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "task_handler_id", nullable = false)
    public TaskHandler getTaskHandler() { return taskHandler; }
    
    /**
     * 
     * @param taskHandler - The task handler the property belongs to.
     */
    public void setTaskHandler(TaskHandler taskHandler) {
        // The collection is handed over only for a non-null handler. Setting null clears the
        // reference and does not touch the previous handler's properties.
        if(taskHandler != null) {
            this.addToParent(taskHandler.properties, this);
        }
        this.taskHandler = taskHandler;
    }
    /* ****************************************************************************************************************
     * Constructors
     */
    
    public TaskHandlerProperty() {}
    
    // Builds the property in this order: attach to the handler, set the name, then set the value.
    // The value is encrypted only when type is exactly Encrypted; any other string, including
    // null, stores the value as given.
    public TaskHandlerProperty(
        TaskHandler taskHandler,
        String name,
        String value,
        String type,
        boolean isRequired,
        StringEncrypter encrypter
    ) {
        this.setTaskHandler(taskHandler);
        this.setName(name);

        if(Type.ENCRYPTED.equals(type)) this.setValue(value, encrypter);
        else this.setValue(value);

        // Type is set after the value, so the encryption choice above depends on the argument, not
        // on the field's Plaintext default.
        this.setType(type);
        this.setIsRequired(isRequired);
    }
    
    /* ----------------------------------------------------------------------------------------------------------------
     * Instance Methods
     */
    
    private String plaintextValue;
    
    // Only the exact string Encrypted counts. @Transient keeps these derived accessors out of the
    // mapping.
    @Transient
    public boolean isEncrypted() {
        return Type.ENCRYPTED.equals(this.getType());
    }
    
    // For a Plaintext property this returns the stored value directly. For an Encrypted one it
    // needs plaintextValue from one of the encrypting setters and otherwise throws, as it does for
    // an encrypted property freshly loaded from the database.
    @Transient
    public String getPlaintextValue() throws IllegalStateException {
        if(!this.isEncrypted()) {
            return this.value;
        } else if(this.plaintextValue != null) {
            return this.plaintextValue;
        } else {
            throw new IllegalStateException("Plaintext value is not available.");
        }
    }
    
}
