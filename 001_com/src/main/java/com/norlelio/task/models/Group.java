/*
 * Maps a named set of local users to the groups table, where the uk_gr_name constraint keeps each
 * name unique. The static Field constants describe its attributes for queries. Membership is a
 * many-to-many relation held in the groups_users join table. This side declares the join table and
 * so owns it, and users are loaded ordered by their login_id.
 */
package com.norlelio.task.models;

import com.norlelio.kql.modeling.Field;
import com.norlelio.task.adapters.BaseModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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
 * A group of local users.
 */
@Entity(name = "groups")
@Table(
    name = "groups",
    uniqueConstraints = {
        @UniqueConstraint(columnNames={"name"}, name="uk_gr_name")
    }
)
public class Group extends BaseModel {
    public static final Field CREATED_AT = new Field(Group.class, "Created At", Date.class);
    public static final Field CREATED_BY = new Field(Group.class, "Created By");
    public static final Field ID = new Field(Group.class, "Id", Long.class);
    public static final Field UPDATED_AT = new Field(Group.class, "Updated At", Date.class);
    public static final Field UPDATED_BY = new Field(Group.class, "Updated By");

    public static final Field NAME = new Field(Group.class, "Name");

    /**
     * Default constructor. Required by Hibernate and must keep/have.
     */
    public Group() {
    }

    private Long id;
    @Override
    @Id
    @SequenceGenerator(name = "groups_id_seq", sequenceName = "groups_id_seq")
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "groups_id_seq")
    @Column(name = "id")
    public Long getId() {
        return this.id;
    }
    @Override
    public void setId(Long id) {
        this.id = id;
    }

    // NotBlank and the size bounds apply on validation, and the column is also declared not null,
    // so a null name fails at both levels.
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

    // Starts as an empty list so a new group can take members before it is saved; a capacity of
    // zero defers allocation until the first add.
    List<User> users = new ArrayList<>(0);
    // Only DETACH cascades, so saving or deleting a group never saves or deletes User rows; only
    // the groups_users rows follow this list.
    @ManyToMany(cascade = CascadeType.DETACH)
    @JoinTable(
        name = "groups_users",
        joinColumns = @JoinColumn(name = "group_id", referencedColumnName = "id"),
        inverseJoinColumns = @JoinColumn(name = "user_id", referencedColumnName = "id")
    )
    @OrderBy(value = "login_id asc")
    public List<User> getUsers() {
        return users;
    }
    public void setUsers(List<User> users) {
        // Replaces the list reference itself; no back-reference is set on the users, since the
        // join table is declared on this side.
        this.users = users;
    }
}
