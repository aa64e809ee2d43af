/*
 * Maps an access key row with a unique, required identifier, an optional description and a secret.
 * Its id comes from the access_keys_id_seq sequence. The static Field constants describe its
 * columns to the kql modeling layer, including the created and updated audit columns.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * An API access key.
 */
@Entity(name = "access_keys")
@Table(
    name = "access_keys",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"identifier"}, name="uk_ak_identifier")
    }
)
public class AccessKey extends BaseModel {
    // Labels with a typed value pass a value class such as Date or Long, while the two-argument
    // form, as for Created By, passes none.
    public static final Field CREATED_AT = new Field(AccessKey.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(AccessKey.class, "Created By");
    public static final Field ID = new Field(AccessKey.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(AccessKey.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(AccessKey.class, "Updated By");

    public static final Field DESCRIPTION = new Field(AccessKey.class, "Description");
    public static final Field IDENTIFIER = new Field(AccessKey.class, "Identifier");

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public AccessKey() {
    }

    // The mapping annotations sit on the getters, so Hibernate reads and writes through them, and
    // the id stays null until the sequence assigns one at persist.
    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "access_keys_id_seq", sequenceName = "access_keys_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "access_keys_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Size(max = 2000)
    private String description;
    @Column(name = "description")
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = defaultSetter(description);
    }

    // The identifier must not be blank and holds at most 128 characters. It is also unique in the
    // database through uk_ak_identifier, so a second key with the same identifier fails with a
    // constraint violation when written.
    @NotBlank
    @Size(min = 1, max = 128)
    private String identifier;
    @Column(name = "identifier", nullable = false)
    public String getIdentifier() {
        return identifier;
    }
    public void setIdentifier(String identifier) {
        this.identifier = defaultSetter(identifier);
    }

    // Up to 255 characters, stored in the secret column as the setter leaves it.
    @Size(max = 255)
    private String secret;
    @Column(name = "secret")
    public String getSecret() {
        return secret;
    }
    public void setSecret(String secret) {
        this.secret = defaultSetter(secret);
    }

}
