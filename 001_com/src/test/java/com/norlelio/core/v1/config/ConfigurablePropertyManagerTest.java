/*
 * Writes a property map with one sensitive and one plain property to a temporary file, then loads
 * it back with the same definitions and encrypter. The test expects the sensitive value to be
 * absent from the file, the plain one to be a readable properties entry, and both values to come
 * back unchanged.
 */
package com.norlelio.core.v1.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norlelio.core.v1.crypto.StringEncrypter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurablePropertyManagerTest {

    @Test
    void sensitivePropertyIsEncryptedAtRest(@TempDir Path dir) throws Exception {
        ConfigurableProperty[] properties = {
            new ConfigurableProperty("Secret").setIsSensitive(true),
            new ConfigurableProperty("Header Name")
        };
        StringEncrypter encrypter = new StringEncrypter("key");
        ConfigurablePropertyMap map = ConfigurablePropertyManager.buildConfigurablePropertyMap(properties, encrypter);
        // The value holds "=", a separator in properties files, so the round trip also shows it
        // survives encryption, writing and reading.
        map.setValue("Secret", "s3cret=value");
        map.setValue("Header Name", "X-Login");
        String file = dir.resolve("authenticator.properties").toString();

        ConfigurablePropertyManager.writeProperties(map, file);

        String stored = new String(Files.readAllBytes(Path.of(file)), StandardCharsets.UTF_8);
        assertFalse(stored.contains("s3cret"), stored);
        // The properties format escapes the space in a key, so "Header Name" is written as
        // "Header\ Name".
        assertTrue(stored.contains("Header\\ Name=X-Login"), stored);
        // Reading "Secret" back in clear needs the same definitions, which mark it sensitive, and
        // the same encrypter key.
        ConfigurablePropertyMap loaded = ConfigurablePropertyManager.loadProperties(properties, file, encrypter);
        assertEquals("s3cret=value", loaded.getValue("Secret"));
        assertEquals("X-Login", loaded.getValue("Header Name"));
    }
}
