package com.norlelio.commons.util;

/**
 * Word helpers.
 */
public class WordUtils {

    /**
     * Turns a name into a lower case slug with words joined by hyphens
     * ("KineticCore" and "Kinetic Core" both give "kinetic-core").
     * @param value the name
     * @return the slug
     */
    public static String slugify(String value) {
        return value
            .replaceAll("([a-z0-9])([A-Z])", "$1-$2")
            .replaceAll("[^A-Za-z0-9]+", "-")
            .replaceAll("^-|-$", "")
            .toLowerCase();
    }
}
