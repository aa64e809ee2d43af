package com.norlelio.core.v1.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lists the implementations registered for an interface. They are registered
 * as in java.util.ServiceLoader: a classpath resource
 * META-INF/services/&lt;interface name&gt; names one class a line ('#' starts a
 * comment). The classes are only named, not loaded.
 */
public class RegistrationUtils {
    private static final Logger logger = LogManager.getLogger(RegistrationUtils.class);

    /**
     * Returns the names of the classes registered for the interface.
     * @param interfaceName the fully qualified interface name
     * @return the class names, in the order found (empty if none)
     */
    public static List<String> getRegisteredClassNames(String interfaceName) {
        List<String> result = new ArrayList<>();
        try {
            Enumeration<URL> resources = RegistrationUtils.class.getClassLoader()
                .getResources("META-INF/services/" + interfaceName);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.replaceFirst("#.*", "").trim();
                        if (!line.isEmpty() && !result.contains(line)) result.add(line);
                    }
                }
            }
        } catch (IOException e) {
            logger.warn("Unable to read the registered implementations of " + interfaceName, e);
        }
        return result;
    }
}
