package com.norlelio.core.v1.config;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Reads and writes properties files (UTF-8, java.util.Properties syntax),
 * keeping the order of the properties.
 */
public class PropertyManager {

    /**
     * Reads the properties file.
     * @param propertyFilePath the file path
     * @return the properties in the order of the file
     * @throws FileNotFoundException if the file does not exist
     * @throws IOException if the file cannot be read
     */
    public static LinkedHashMap<String,String> loadProperties(String propertyFilePath)
        throws FileNotFoundException, IOException {
        LinkedHashMap<String,String> result = new LinkedHashMap<>();
        try (Reader reader = new InputStreamReader(new FileInputStream(propertyFilePath), StandardCharsets.UTF_8)) {
            // Properties.load hands every entry to put, in the order of the file.
            new Properties() {
                @Override
                public synchronized Object put(Object key, Object value) {
                    return result.put((String)key, (String)value);
                }
            }.load(reader);
        }
        return result;
    }

    /**
     * Writes the properties file; properties whose value is null are left out.
     * @param propertyFilePath the file path
     * @param properties the properties
     * @throws FileNotFoundException if the file cannot be created
     * @throws IOException if the file cannot be written
     */
    public static void writeProperties(String propertyFilePath, Map<String,String> properties)
        throws FileNotFoundException, IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(propertyFilePath), StandardCharsets.UTF_8)) {
            for (Map.Entry<String,String> entry : properties.entrySet()) {
                if (entry.getValue() == null) continue;
                // Let Properties escape the entry, then drop the date comment it starts with.
                Properties single = new Properties();
                single.setProperty(entry.getKey(), entry.getValue());
                StringWriter line = new StringWriter();
                single.store(line, null);
                writer.write(line.toString().replaceFirst("^#.*\\R", ""));
            }
        }
    }
}
