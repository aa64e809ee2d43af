/*
 * Field subclass that adds no behaviour and only forwards its constructor.
 */
package com.norlelio.kql.modeling;

public class VirtualField extends Field {
    public VirtualField(Class declaringClass, String name, Class type) {
        super(declaringClass, name, type);
    }
}
