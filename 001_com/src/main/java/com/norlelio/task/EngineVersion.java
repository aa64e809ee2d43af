package com.norlelio.task;

/**
 * The version of the task engine (the Ruby engine library shipped with this
 * web application).
 */
public class EngineVersion {
    private static final String version = Version.getVersion();

    /** @return the engine version */
    public static String getVersion() {
        return version;
    }
}
