package com.norlelio.kql.modeling;

/**
 * A named association of a model that a query may include; declared as a
 * {@code public static} constant of the model's nested {@code Associations} class
 * (see {@link Model#getAssociations}).
 */
public class Association {
    private String name;

    /**
     * Get the value of name.
     * @return the value of name
     */
    public String getName() {
        return name;
    }
}
