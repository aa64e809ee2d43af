package com.norlelio.core.v1.environment;

import java.security.CodeSource;

/**
 * The version and the location (jar or class directory) of the library that
 * holds a class.
 */
public class VersionInfo {
    private String version;
    private String location;

    /**
     * Returns the version and location of the library of the class: the
     * version from its jar manifest (null if unknown), the location null for
     * classes of the Java runtime.
     * @param clazz a class of the library
     * @return the version information
     */
    public static VersionInfo getVersionInfo(Class<?> clazz) {
        VersionInfo result = new VersionInfo();
        Package pkg = clazz.getPackage();
        if (pkg != null) {
            result.version = pkg.getImplementationVersion() != null
                ? pkg.getImplementationVersion() : pkg.getSpecificationVersion();
        }
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        if (codeSource != null && codeSource.getLocation() != null) {
            result.location = codeSource.getLocation().getPath();
        }
        return result;
    }

    /**
     * Returns the version.
     * @return the version, or null if unknown
     */
    public String getVersion() {
        return version;
    }

    /**
     * Returns the location of the library.
     * @return the path, or null for classes of the Java runtime
     */
    public String getLocation() {
        return location;
    }
}
