/*
 * Holds a set of associations to include in a query; a HashSet drops duplicates and keeps no
 * order, and the no-argument constructor leaves the set null.
 */
package com.norlelio.kql;

import com.norlelio.kql.modeling.Association;

import java.util.HashSet;
import java.util.Set;

public class Include extends Clause {

    private Set<Association> associations;

    public Include() { }

    /**
     * Query's constructor merges these associations into its own set.
     */
    public Include(Association... associations) {
        this.associations = new HashSet<Association>();
        for (Association a : associations) {
            this.associations.add(a);
        }
    }

    public Set<Association> getAssociations() {
        return this.associations;
    }

    public void setAssociation(Set<Association> associations) {
        this.associations = associations;
    }

    @Override
    public String toString() {
        return String.format("Include: %s", associations);
    }
}
