/*
 * Holds a constant version string and returns it through a static getter.
 */
package com.norlelio;

public class Version {
    private static final String version = "2.0.0_JRuby-9.1.9.0";
    /**
     * Every call returns the same final value.
     */
    public static String getVersion() {
        return version;
    }
}
