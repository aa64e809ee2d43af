package com.norlelio.core.v1.environment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Information about the Java runtime and the operating system.
 */
public class SystemInfo {

    /**
     * Returns the Java and operating system facts shown on the environment page.
     * @return the facts by name
     */
    public static Map<String,String> getEnvironmentInfo() {
        Runtime runtime = Runtime.getRuntime();
        Map<String,String> result = new LinkedHashMap<>();
        result.put("Java Version", System.getProperty("java.version"));
        result.put("Java Vendor", System.getProperty("java.vendor"));
        result.put("Java VM", System.getProperty("java.vm.name") + " " + System.getProperty("java.vm.version"));
        result.put("Java Home", System.getProperty("java.home"));
        result.put("Operating System", System.getProperty("os.name") + " " + System.getProperty("os.version")
            + " (" + System.getProperty("os.arch") + ")");
        result.put("Available Processors", String.valueOf(runtime.availableProcessors()));
        result.put("Maximum Memory", (runtime.maxMemory() / (1024 * 1024)) + " MB");
        result.put("Allocated Memory", (runtime.totalMemory() / (1024 * 1024)) + " MB");
        result.put("Free Memory", (runtime.freeMemory() / (1024 * 1024)) + " MB");
        return result;
    }
}
