/*
 * Persists one named application setting whose value sits in a large text column, either as given
 * or as ciphertext produced by a StringEncrypter. The type column records which of the two the
 * stored value is, and isEncrypted reads it. The encrypter-taking overloads of setValue and
 * getValue do the conversion, so callers pick the overload that matches the type they set.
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * A persisted application setting (engine state, server, engine and
 * authentication properties), optionally encrypted.
 */
@Entity(name = "application_properties")
@Table(
    name = "application_properties",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"name"}, name="uk_ap_name")
    }
)
public class ApplicationProperty extends BaseModel {
    public static final Field CREATED_AT = new Field(ApplicationProperty.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(ApplicationProperty.class, "Created By");
    public static final Field ID = new Field(ApplicationProperty.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(ApplicationProperty.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(ApplicationProperty.class, "Updated By");

    public static final Field NAME = new Field(ApplicationProperty.class, "Name");
    public static final Field TYPE = new Field(ApplicationProperty.class, "Type");
    public static final Field VALUE = new Field(ApplicationProperty.class, "Value");

    // getValues returns a new list on each call, ENCRYPTED first, so a caller may change it
    // without affecting other callers.
    public static class Type {
        public static final String ENCRYPTED = "Encrypted";
        public static final String PLAINTEXT = "Plaintext";

        public static List<String> getValues() {
            return new ArrayList<String>() {{
                add(ENCRYPTED);
                add(PLAINTEXT);
            }};
        }
    }

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public ApplicationProperty() {
    }

    // Stores the value as given, with the type left at Plaintext; to hold ciphertext instead, call
    // setValue with an encrypter and setType(Type.ENCRYPTED).
    public ApplicationProperty(String name, String value) {
        this.setName(name);
        this.setValue(value);
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "application_properties_id_seq", sequenceName = "application_properties_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "application_properties_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    // The name is required, at most 128 characters, and unique through uk_ap_name, so each setting
    // has one row.
    @NotBlank
    @Size(min = 1, max = 128)
    private String name;
    @Column(name = "name", nullable = false)
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = defaultSetter(name);
    }

    // New properties start as Plaintext; AllowedValues limits the column to the two Type
    // constants.
    @AllowedValues({Type.ENCRYPTED, Type.PLAINTEXT})
    private String type = Type.PLAINTEXT;
    @Column(name = "type_column")
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = defaultSetter(type);
    }

    private String value;
    @Column(name = "value_column")
    @Lob
    public String getValue() {
        return value;
    }
    // Passes the stored value to the encrypter's decrypt without looking at the type; isEncrypted
    // tells whether the stored value is ciphertext.
    public String getValue(StringEncrypter encrypter) {
        return encrypter.decrypt(this.getValue());
    }
    public void setValue(String value) {
        this.value = value;
    }
    // Stores the encrypter's ciphertext but leaves the type as it was, so setType(Type.ENCRYPTED)
    // is needed for isEncrypted to report it.
    public void setValue(String plaintextValue, StringEncrypter encrypter) {
        this.value = encrypter.encrypt(plaintextValue);
    }

    // Transient keeps this derived flag out of the mapping; a null type yields false because
    // equals is called on the constant.
    @Transient
    public boolean isEncrypted() {
        return Type.ENCRYPTED.equals(this.getType());
    }

    /**
     * Returns a detached duplicate that keeps the id, commit index and audit
     * values, so that saving it updates this property's row.
     */
    public ApplicationProperty copy() {
        // The value goes through the plain constructor, so an encrypted value is copied as
        // ciphertext rather than encrypted again.
        ApplicationProperty result = new ApplicationProperty(getName(), getValue());
        result.setId(getId());
        result.setType(getType());
        result.setCommitIndex(getCommitIndex());
        result.setCreatedAt(getCreatedAt());
        result.setCreatedBy(getCreatedBy());
        result.setUpdatedAt(getUpdatedAt());
        result.setUpdatedBy(getUpdatedBy());
        return result;
    }
}
