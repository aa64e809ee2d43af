package com.norlelio.task;

public class Version {
    private static final String version = "6.1.5";
    public static String getVersion() { return version; }
}
