/*
 * Maps a local user account to the users table, where login_id is unique, and keeps a
 * PBKDF2WithHmacSHA256 hash of the password instead of the password itself. setPassword makes a
 * new salt, derives a 256-bit key and stores "iterations:salt:hash" in passwordHash.
 * hasMatchingPassword splits that string, derives the key again with the stored count and salt,
 * and compares the two keys. The Field constants describe the properties that queries can name.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OrderBy;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.NotBlank;

/**
 * A local user (LocalIdentityStore). Only a salted hash of the password is
 * stored.
 */
@Entity(name = "users")
@Table(
    name = "users",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"login_id"}, name="uk_us_loginid")
    }
)
public class User extends BaseModel {
    public static final Field CREATED_AT = new Field(User.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(User.class, "Created By");
    public static final Field ID = new Field(User.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(User.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(User.class, "Updated By");

    public static final Field EMAIL = new Field(User.class, "Email");
    public static final Field LOGIN_ID = new Field(User.class, "Login Id");

    // Only new hashes use this count, because each stored hash carries its own count; old hashes
    // still verify after it changes.
    private static final int HASH_ITERATIONS = 10000;

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public User() {
    }

    private Long id;
    // With @Id on a getter, Hibernate uses property access, so the column mappings come from the
    // getter annotations.
    @Override
    @Id
    @SequenceGenerator(name = "users_id_seq", sequenceName = "users_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "users_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Size(max = 255)
    private String email;
    @Column(name = "email")
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = defaultSetter(email);
    }

    @NotBlank
    @Size(min = 1, max = 128)
    private String loginId;
    @Column(name = "login_id", nullable = false)
    public String getLoginId() {
        return loginId;
    }
    public void setLoginId(String loginId) {
        this.loginId = defaultSetter(loginId);
    }

    // "<iterations>:<salt>:<hash>" (Base64, PBKDF2WithHmacSHA256)
    @Size(max = 255)
    private String passwordHash;
    @Column(name = "password")
    public String getPasswordHash() {
        return passwordHash;
    }
    public void setPasswordHash(String passwordHash) {
        // Takes an already formatted hash string and stores it as given; for a plain-text
        // password, call setPassword instead.
        this.passwordHash = passwordHash;
    }

    // Starts as an empty list, so a new user has no groups rather than a null list.
    List<Group> groups = new ArrayList<>(0);
    // Cascades only DETACH, so saving a user does not persist or delete its groups.
    @ManyToMany(cascade = CascadeType.DETACH)
    @JoinTable(
        name = "groups_users",
        joinColumns = @JoinColumn(name = "user_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "group_id", referencedColumnName = "id")
    )
    @OrderBy(value = "name asc")
    public List<Group> getGroups() {
        return groups;
    }
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    /**
     * Stores a salted hash of the given password.
     */
    public void setPassword(String password) {
        // A new salt on every call means the same password gives a different stored string each
        // time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        // Gives "10000:" followed by 24 Base64 characters for the 16-byte salt, a colon, and 44
        // characters for the 32-byte key.
        this.passwordHash = HASH_ITERATIONS + ":" + encoder.encodeToString(salt) + ":"
            + encoder.encodeToString(hash(password, salt, HASH_ITERATIONS));
    }

    /**
     * Returns whether the given password matches the stored hash.
     */
    public boolean hasMatchingPassword(String password) {
        // A user with no stored hash never matches, and neither does a null password.
        if (passwordHash == null || password == null) {
            return false;
        }
        String[] parts = passwordHash.split(":");
        // A wrong part count returns false, but a bad Base64 part or a non-numeric count throws an
        // exception instead.
        if (parts.length != 3) {
            return false;
        }
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] expected = decoder.decode(parts[2]);
        // MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
        return MessageDigest.isEqual(expected, hash(password, decoder.decode(parts[1]), Integer.parseInt(parts[0])));
    }

    private static byte[] hash(String password, byte[] salt, int iterations) {
        try {
            // A key length of 256 bits gives a 32-byte result, and a null password is hashed as an
            // empty one.
            PBEKeySpec spec = new PBEKeySpec(password == null ? new char[0] : password.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // Turns a missing algorithm or a key failure into an unchecked exception.
            throw new IllegalStateException("Unable to hash the password.", e);
        }
    }
}
