package com.norlelio.core.v1.authentication;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An identity made of a login id, the names of the user's groups and
 * additional properties.
 */
public class BasicIdentity implements Identity {
    private final String id;
    private final Map<String,String> properties = new LinkedHashMap<>();
    /** The names of the user's groups, filled by subclasses. */
    protected final Set<String> groupNames = new LinkedHashSet<>();

    /**
     * Creates an identity, without groups, for the login id.
     * @param id the login id, also used as the name
     */
    public BasicIdentity(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public boolean isMemberOf(String groupName) {
        return groupNames.contains(groupName);
    }
}
